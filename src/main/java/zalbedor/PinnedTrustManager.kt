/*
 * Pins the server by SHA-256 hashing the leaf certificate's public key and comparing its Base64
 * form with ZalbeDor.pinHash; an empty chain or a mismatch fails the handshake.
 */
package zalbedor

import android.util.Base64
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class PinnedTrustManager : X509TrustManager {

    val expectedPin = ZalbeDor.pinHash

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String) {
        // Client certificates are not checked.
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String) {
        if (chain.isNullOrEmpty()) {
            throw CertificateException("No server certificate")
        }

        // Only the first certificate is hashed; the rest of the chain is not inspected here.
        val serverCert = chain[0]
        val digest = MessageDigest.getInstance("SHA-256")
        val encodedKey = serverCert.publicKey.encoded
        // NO_WRAP leaves out line breaks, so the result can equal the single-line pin string.
        val hash = Base64.encodeToString(digest.digest(encodedKey), Base64.NO_WRAP)

        if (hash != expectedPin) {
            throw CertificateException("Certificate pin mismatch. Expected: $expectedPin, Got: $hash")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}
