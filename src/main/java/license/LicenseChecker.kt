/*
 * Decides license status from stored prefs first and the server second. No key gives NO_LICENSE,
 * and a valid check under 24 hours old is reused. Otherwise validateLicense runs and its result is
 * stored. If that call throws, a valid status up to 7 days old is still accepted.
 */
package license

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Check ─────────────────────────────────────────────────────

suspend fun LicenseManager.checkLicense(context: Context): LicenseState = withContext(Dispatchers.IO) {
  val prefs = context.getSharedPreferences("lcs_prefs", Context.MODE_PRIVATE)
  val key = prefs.getString("lk", null)

  if (key.isNullOrEmpty()) {
    return@withContext LicenseState(LicenseStatus.NO_LICENSE, "No license key. Please activate.")
  }

  val lastCheck = prefs.getLong("lc", 0)
  val now = System.currentTimeMillis()

  // If checked within the last 24 hours and valid, return cached status
  if (now - lastCheck < 86_400_000L && prefs.getString("st", "") == "valid") {
    return@withContext LicenseState(LicenseStatus.VALID, "License active",
      prefs.getString("vu", "").orEmpty(), key)
  }

  // Try online validation
  try {
    val state = validateLicense(context, key)
    if (state.status == LicenseStatus.VALID) {
      prefs.edit()
        .putLong("lc", now)
        .putString("st", "valid")
        .putString("vu", state.expiresAt)
        .apply()
    } else {
      // A non-valid result overwrites st but keeps lc, so a later network failure cannot fall back
      // to the earlier valid status.
      prefs.edit().putString("st", state.status.name).apply()
    }
    state
  } catch (e: Exception) {
    Log.w("LicenseManager", "Online validation failed: ${e.message}")
    // Within 7 days of the last check a cached valid status is still accepted
    if (now - lastCheck < 604_800_000L && prefs.getString("st", "") == "valid") {
      LicenseState(LicenseStatus.VALID, "License active (offline)",
        prefs.getString("vu", "").orEmpty(), key)
    } else {
      LicenseState(LicenseStatus.NETWORK_ERROR, "Cannot verify license. Check internet connection.")
    }
  }
}
