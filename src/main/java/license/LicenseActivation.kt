/*
 * Validates a key after trimming and uppercasing it. On success it stores the key, check time,
 * status and expiry, which checkLicense later reads.
 */
package license

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Activation ────────────────────────────────────────────────

suspend fun LicenseManager.activateLicense(context: Context, key: String): LicenseState = withContext(Dispatchers.IO) {
  try {
    val trimmed = key.trim().uppercase()
    val state = validateLicense(context, trimmed)

    if (state.status == LicenseStatus.VALID) {
      context.getSharedPreferences("lcs_prefs", Context.MODE_PRIVATE).edit()
        .putString("lk", trimmed)
        .putLong("lc", System.currentTimeMillis())
        .putString("st", "valid")
        .putString("vu", state.expiresAt)
        .apply()
    }
    state
  } catch (e: Exception) {
    // Any thrown exception, including I/O or JSON failures inside validateLicense, becomes
    // NETWORK_ERROR and leaves the stored prefs untouched.
    LicenseState(LicenseStatus.NETWORK_ERROR, "Connection failed: ${e.message}")
  }
}
