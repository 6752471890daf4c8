/*
 * Registers one ConnectivityManager network callback for a request built with the builder's
 * defaults and keeps it in callback; the volatile registered flag blocks a second registration.
 */
package lanremex

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.util.Log

/** Holds one network callback registration, so it can be undone once. */
class NetworkMonitor(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var callback: ConnectivityManager.NetworkCallback? = null
    @Volatile var registered = false

    fun register(cb: ConnectivityManager.NetworkCallback) {
        // registered is set only after a successful call, so a failed attempt is only logged and a
        // later call can retry.
        if (registered) return
        try {
            connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), cb)
            callback = cb
            registered = true
        } catch (e: Exception) {
            Log.w("NetworkMonitor", "registerNetworkCallback failed: ${e.message}")
        }
    }
}
