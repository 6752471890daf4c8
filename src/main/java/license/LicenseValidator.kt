/*
 * Posts the key, device ID, model and OS version as JSON to the server's validate endpoint, after
 * ZalbeDor.applyPinning configures the connection, then maps the JSON reply onto a LicenseState.
 * It blocks on network I/O, so callers here run it on Dispatchers.IO. I/O and JSON exceptions
 * propagate to them.
 */
package license

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import zalbedor.ZalbeDor

// ── Validation ────────────────────────────────────────────────

fun validateLicense(context: Context, key: String): LicenseState {
  val url = URL("${ZalbeDor.baseUrl}/api/license/validate")
  // A null ANDROID_ID is sent as "unknown" rather than left out.
  val deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) ?: "unknown"

  val body = JSONObject().apply {
    put("license_key", key)
    put("device_id", deviceId)
    put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
    put("device_os", "Android ${Build.VERSION.RELEASE}")
  }

  val conn = (url.openConnection() as HttpsURLConnection).apply {
    ZalbeDor.applyPinning(this)
    requestMethod = "POST"
    doOutput = true
    setRequestProperty("Content-Type", "application/json")
    connectTimeout = 10_000
    readTimeout = 10_000
  }

  OutputStreamWriter(conn.getOutputStream()).use { it.write(body.toString()) }

  val responseCode = conn.responseCode
  // Non-2xx responses are read from the error stream, so a rejection body that carries a reason is
  // still mapped below.
  val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
  val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }
  conn.disconnect()

  val json = JSONObject(response)
  val reason = json.optString("reason")

  // A status of "valid" wins over any reason. Unknown or missing reasons become INVALID, with the
  // server's message or a default.
  return when {
    json.optString("status") == "valid" -> {
      val license = json.optJSONObject("license")
      LicenseState(LicenseStatus.VALID, "License active",
        license?.optString("expiresAt").orEmpty(), key)
    }
    reason == "expired" -> LicenseState(LicenseStatus.EXPIRED, "License expired")
    reason == "revoked" -> LicenseState(LicenseStatus.INVALID, "License revoked")
    reason == "max_devices" -> LicenseState(LicenseStatus.MAX_DEVICES,
      json.optString("message", "Maximum devices reached"))
    reason == "invalid_key" -> LicenseState(LicenseStatus.INVALID, "Invalid license key")
    else -> LicenseState(LicenseStatus.INVALID,
      json.optString("message", "License validation failed"))
  }
}
