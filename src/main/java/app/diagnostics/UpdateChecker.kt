/*
 * Asks a remote JSON endpoint whether a newer app build exists, doing the request on the IO
 * dispatcher. check() applies a 24-hour limit from shared preferences unless force is set. It then
 * fetches and parses the JSON and records the check time. Finally it compares the remote version
 * code with the installed one and with a dismissed version.
 */
package app.diagnostics

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class UpdateChecker(
    private val force: Boolean,
    private val context: Context
) {
    companion object {
        private const val TAG = "UpdateChecker"
        // Setting priretor.update.url points the check at another server; the given URL stays the default.
        private val UPDATE_URL get() = System.getProperty("priretor.update.url", "https://updates.example/api/update.json")
        private const val PREFS_NAME = "update_prefs"
        private const val PREF_LAST_CHECK = "last_check_ms"
    }

    suspend fun check(): UpdateInfo = withContext(Dispatchers.IO) {
        try {
            // Rate limit: max once per 24h unless forced
            if (!force) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val lastCheck = prefs.getLong(PREF_LAST_CHECK, 0L)
                // A missing timestamp reads as 0, so the first call proceeds. A call one hour
                // after a recorded check (difference 3,600,000) returns unavailable with no error.
                if (System.currentTimeMillis() - lastCheck < 86_400_000L) {
                    return@withContext UpdateInfo(available = false)
                }
            }

            val url = URL(UPDATE_URL)
            val connection = url.openConnection() as HttpsURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // The User-Agent carries the installed version name, or "unknown" if it is null or the
            // lookup throws.
            connection.setRequestProperty("User-Agent", "PrireTor/${
                try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown" } catch (e: Exception) { "unknown" }
            }")

            val responseCode = connection.responseCode
            // Any other status, such as 404, gives the error "Server returned 404" and leaves the
            // stored timestamp alone, so the next call retries.
            if (responseCode != 200) {
                connection.disconnect()
                return@withContext UpdateInfo(available = false, error = "Server returned $responseCode")
            }

            val result = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            connection.disconnect()
            val json = JSONObject(result)

            val remoteCode = json.optInt("version_code", 0)
            val remoteName = json.optString("version_name", "")
            val downloadUrl = json.optString("download_url", "")
            val changelog = json.optString("changelog", "")

            // Update last check timestamp
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The timestamp is written only after a 200 response has parsed as JSON, so failed
            // checks do not start the 24-hour wait.
            prefs.edit().putLong(PREF_LAST_CHECK, System.currentTimeMillis()).apply()

            val currentCode = try {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
            } catch (e: Exception) { 0 }

            val dismissed = prefs.getInt("dismissed_version", 0)

            Log.i(TAG, "Update check: current=$currentCode, remote=$remoteCode, newer=${remoteCode > currentCode}, dismissed=${!force && remoteCode == dismissed}")

            // Example: installed 40, remote 42 and dismissed 42 give false unless force is set,
            // while remote 43 gives true.
            val available = remoteCode > currentCode && (force || remoteCode != dismissed)

            return@withContext UpdateInfo(
                available = available,
                versionCode = remoteCode,
                versionName = remoteName,
                downloadUrl = downloadUrl,
                changelog = changelog
            )
        } catch (e: Exception) {
            Log.w(TAG, "Update check failed: ${e.message}")
            // Any exception, including malformed JSON, becomes an unavailable result whose error
            // is the exception message, which can be null.
            return@withContext UpdateInfo(available = false, error = e.message)
        }
    }
}
