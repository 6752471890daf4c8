/*
 * Accepts a hostname only if it equals ZalbeDor.host exactly.
 */
package zalbedor

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

class PinnedHostnameVerifier : HostnameVerifier {

    val expectedHost = ZalbeDor.host

    override fun verify(hostname: String, session: SSLSession): Boolean {
        // The comparison is case-sensitive, and the session is not examined.
        return hostname.equals(expectedHost, ignoreCase = false)
    }
}
