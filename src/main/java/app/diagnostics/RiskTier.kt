package app.diagnostics

/**
 * Device trust tier from TrustTierManager: TIER_1 all integrity checks pass, TIER_2 an integrity
 * check failed, TIER_3 root, Magisk or Xposed found.
 */
enum class RiskTier(val label: String, val description: String) {
    TIER_1("Tier 1 — Trusted", "All integrity checks passed. Detection results are reliable."),
    TIER_2("Tier 2 — Reduced trust", "Device integrity is weakened (unlocked bootloader, test build, debug or emulator). Results may be less reliable."),
    TIER_3("Tier 3 — Compromised", "Root or a hooking framework was found. Another app could tamper with readings, so detection results may be unreliable.")
}
