package detection

import android.util.Log
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.sqrt

/**
 * Times TLS handshakes to a probe target. The time the handshake takes beyond the TCP connect is
 * compared with a bootstrap baseline: an interposed relay that terminates TLS adds to it.
 */
class TlsTimingAnalyzer {
    private val target = ProbeTarget("1.1.1.1", label = "Cloudflare")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val baseline = ArrayList<Double>()
    private val current = ArrayList<Double>()

    var samplingJob: Job? = null
    @Volatile var paused = false

    fun start() {
        paused = false
        if (samplingJob?.isActive == true) return
        samplingJob = scope.launch {
            while (isActive) {
                if (!paused) measure()?.let { addSample(it) }
                delay(10_000L)
            }
        }
    }

    /** Setting priretor.tls.port points the handshakes at another port; the probe port, then the target's, is the default. */
    private fun port(): Int = System.getProperty("priretor.tls.port")?.toIntOrNull() ?: TcpProber.port(target)

    /** Handshake time minus connect time in ms, or null when the handshake fails. */
    private fun measure(): Double? = try {
        (SSLSocketFactory.getDefault().createSocket() as SSLSocket).use { s ->
            val t0 = System.nanoTime()
            s.connect(InetSocketAddress(TcpProber.host(target), port()), 3000)
            val t1 = System.nanoTime()
            s.soTimeout = 5000
            s.startHandshake()
            (System.nanoTime() - 2 * t1 + t0) / 1_000_000.0
        }
    } catch (e: Exception) {
        null
    }

    @Synchronized private fun addSample(ms: Double) {
        if (baseline.size < BASELINE_NEEDED) baseline.add(ms) else {
            current.add(ms)
            if (current.size > WINDOW) current.removeAt(0)
        }
    }

    @Synchronized fun clearSamples() {
        baseline.clear()
        current.clear()
    }

    @Synchronized fun detectAnomalies(): ArrayList<AnomalyEvent> {
        val anomalies = ArrayList<AnomalyEvent>()
        if (baseline.size < BASELINE_NEEDED || current.size < WINDOW / 2) return anomalies
        val mean = baseline.average()
        val sd = sqrt(baseline.sumOf { (it - mean) * (it - mean) } / (baseline.size - 1)).coerceAtLeast(1.0)
        val cur = current.average()
        // Both a 3σ rise and at least 20 ms are required, so ordinary network jitter does not count.
        if ((cur - mean) / sd > 3.0 && cur - mean > 20.0) {
            Log.w("TlsTimingAnalyzer", "TLS handshake overhead ${"%.1f".format(cur)}ms vs baseline ${"%.1f".format(mean)}ms")
            anomalies.add(AnomalyEvent(
                type = AnomalyType.JITTER_SHIFT,
                confidence = 0.4,
                details = String.format("TLS handshake overhead rose to %.1fms (baseline %.1fms)", cur, mean)
            ))
        }
        return anomalies
    }

    private companion object {
        const val BASELINE_NEEDED = 20
        const val WINDOW = 20
    }
}
