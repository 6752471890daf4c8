package license

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import zalbedor.ZalbeDor

/**
 * Licence gate: checkLicense and activateLicense are its extensions (LicenseChecker.kt,
 * LicenseActivation.kt); getPaymentStatus asks the payment server about this device.
 */
object LicenseManager {

    /** The server's JSON reply, or null for a non-2xx reply; a connection failure throws. */
    fun getPaymentStatus(context: Context): JSONObject? {
        val body = JSONObject().apply {
            put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown")
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        }
        val conn = URL("${ZalbeDor.baseUrl}/api/payment/status").openConnection() as HttpsURLConnection
        ZalbeDor.applyPinning(conn)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        val code = conn.responseCode
        if (code !in 200..299) { conn.disconnect(); return null }
        val reply = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        return JSONObject(reply)
    }
}
