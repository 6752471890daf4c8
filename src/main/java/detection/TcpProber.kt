package detection

import java.net.InetSocketAddress
import javax.net.SocketFactory

/**
 * Measures TCP connect time to a probe target. System properties priretor.probe.host /
 * priretor.probe.port point every target at another address; the targets' own values are the
 * defaults.
 */
object TcpProber {
    private const val CONNECT_TIMEOUT_MS = 3000

    /** Factory the probes connect through; the engine may bind it to a network. */
    @Volatile var socketFactory: SocketFactory? = SocketFactory.getDefault()

    /** Waits up to [timeoutMs] for a socket factory; true when one is set. */
    fun awaitReady(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (socketFactory == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return socketFactory != null
    }

    fun host(target: ProbeTarget): String = System.getProperty("priretor.probe.host") ?: target.host

    fun port(target: ProbeTarget): Int = System.getProperty("priretor.probe.port")?.toIntOrNull() ?: target.port

    /** Connect time in ms, or -1.0 when the connection fails. */
    fun measureRtt(target: ProbeTarget): Double {
        val factory = socketFactory ?: return -1.0
        return try {
            factory.createSocket().use { socket ->
                val t0 = System.nanoTime()
                socket.connect(InetSocketAddress(host(target), port(target)), CONNECT_TIMEOUT_MS)
                (System.nanoTime() - t0) / 1_000_000.0
            }
        } catch (e: Exception) {
            -1.0
        }
    }
}
