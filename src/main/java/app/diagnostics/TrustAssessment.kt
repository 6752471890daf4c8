/*
 * Bundles a risk tier with its checks and warnings, timestamped on creation.
 */
package app.diagnostics

data class TrustAssessment(
    val tier: RiskTier,
    val checks: List<TrustCheck>,
    val warnings: List<String>,
    val timestampMs: Long = System.currentTimeMillis()
)
