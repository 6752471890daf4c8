package zalbedor

import M1.e_2
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

object ZalbeDor {

    /**
     * baseUrl never ends with '/'.
     */
    val baseUrl = e_2.B0("https://203.0.113.10").toString().trimEnd('/')
    val host = e_2.B0("203.0.113.10").toString()
    val pinHash = e_2.B0("xu1+gMgeErYGQDb4ZoWAECVRHq7cFVnf8b0MUTWZyMk=").toString()

    fun applyPinning(connection: HttpsURLConnection) {
        // With an empty pin the connection keeps the platform's default trust and hostname checks.
        if (pinHash.isEmpty()) return

        val trustManager = PinnedTrustManager()
        val sslContext = SSLContext.getInstance("TLS")
        // No key managers are passed, so no client certificate is offered.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())

        connection.sslSocketFactory = sslContext.socketFactory
        connection.hostnameVerifier = PinnedHostnameVerifier()
    }
}
