/*
 * Holds the server address, host and public-key pin, taken from system properties with defaults,
 * and fits HTTPS connections with the pinned trust manager and hostname verifier.
 */
package zalbedor

import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

object ZalbeDor {

    /**
     * baseUrl never ends with '/'. Settings priretor.server.url/host/pin point the server
     * elsewhere; the given values are the defaults.
     */
    val baseUrl = System.getProperty("priretor.server.url", "https://203.0.113.10").trim().toString().trimEnd('/')
    val host = System.getProperty("priretor.server.host", "203.0.113.10").trim().toString()
    val pinHash = System.getProperty("priretor.server.pin", "xu1+gMgeErYGQDb4ZoWAECVRHq7cFVnf8b0MUTWZyMk=").trim().toString()

    fun applyPinning(connection: HttpsURLConnection) {
        // With an empty pin, the connection keeps its default trust manager and hostname verifier.
        if (pinHash.isEmpty()) return

        val trustManager = PinnedTrustManager()
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())

        // Set these before the connection opens, because the socket factory is what carries the
        // pin check.
        connection.sslSocketFactory = sslContext.socketFactory
        connection.hostnameVerifier = PinnedHostnameVerifier()
    }
}
