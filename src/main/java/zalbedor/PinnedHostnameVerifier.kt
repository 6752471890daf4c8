package zalbedor

import M1.m_2
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

class PinnedHostnameVerifier : HostnameVerifier {

    /**
     * Read once when the verifier is built, so every session is checked against this one host.
     */
    val expectedHost = ZalbeDor.host

    override fun verify(hostname: String, session: SSLSession): Boolean {
        return m_2.k0(hostname, expectedHost)
    }
}
