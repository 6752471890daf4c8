/*
 * Routes Android connectivity callbacks to one of two owners, chosen by kind at construction;
 * owner is cast to the matching type on each callback, so kind and owner must agree. For kind 0 it
 * mirrors WiFi, cellular and VPN flags into the engine and reports VPN changes. It pauses both
 * analyzers on a WiFi to cellular move or a move onto WiFi, and cancels their jobs when cellular
 * is gone. For kind 1 it timestamps drops and restores, keeping a list of restore times trimmed to
 * a sliding window.
 */
package detection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import lanremex.ReauthDetector

/**
 * Network callback shared by two owners, selected by [kind]:
 * 0 tracks WiFi/cellular/VPN transitions for a [DetectionEngine],
 * 1 records connectivity drop/restore timestamps for a [ReauthDetector].
 */
class NetworkTransitionCallback(
    private val kind: Int,
    private val owner: Any,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        when (kind) {
            // Each restore is appended and entries older than CYCLING_WINDOW_MS are removed, so
            // the list holds only restores inside the window; an entry exactly the window's age
            // stays because the test is strict.
            1 -> {
                val now = System.currentTimeMillis()
                val detector = owner as ReauthDetector
                detector.restoredMillis = now
                detector.transitionTimes.add(now)
                detector.transitionTimes.removeAll { now - it > ReauthDetector.CYCLING_WINDOW_MS }
            }
            else -> super.onAvailable(network)
        }
    }

    override fun onLost(network: Network) {
        when (kind) {
            0 -> {
                val engine = owner as DetectionEngine
            val cm = engine.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // After a loss the flags are re-read from whatever network is still active, not from
            // the lost one; with no active network all three become false.
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            val wasVpnActive = engine.vpnActive
            engine.wifiActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            engine.cellularActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            engine.vpnActive = engine.hasVpnTransport(caps)
            if (wasVpnActive != engine.vpnActive) {
                engine.onNetworkContextChanged(if (engine.vpnActive) "VPN enabled" else "VPN disabled")
            }
            // Cellular loss: stop (not merely pause) both analyzers.
            if (!engine.cellularActive) {
                Log.i("DetectionEngine", "Cellular connection lost")

                // Unlike the transition pause, which only sets flags, this cancels and drops both
                // jobs and clears the pause flags.
                engine.jitterAnalyzer.monitorJob?.cancel()
                engine.jitterAnalyzer.monitorJob = null
                engine.jitterAnalyzer.stopRequested = false

                engine.tlsTimingAnalyzer.samplingJob?.cancel()
                engine.tlsTimingAnalyzer.samplingJob = null
                engine.tlsTimingAnalyzer.paused = false
            }
            }
            else -> (owner as ReauthDetector).lastDropMillis = System.currentTimeMillis()
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        when (kind) {
            0 -> {
                val engine = owner as DetectionEngine
        val wasWifiActive = engine.wifiActive
        val wasVpnActive = engine.vpnActive
        engine.wifiActive = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        engine.cellularActive = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        engine.vpnActive = engine.hasVpnTransport(capabilities)
        if (wasVpnActive != engine.vpnActive) {
            engine.onNetworkContextChanged(if (engine.vpnActive) "VPN enabled" else "VPN disabled")
        }
        // WiFi -> cellular: start the stabilization window and pause sampling immediately.
        if (wasWifiActive && !engine.wifiActive && engine.cellularActive) {
            engine.samplingPaused = true
            engine.pauseStartedAt = System.currentTimeMillis()
            Log.i("DetectionEngine", "WiFi→cellular transition — stabilization window started, sampling paused")

            engine.jitterAnalyzer.clearSamples()
            engine.jitterAnalyzer.stopRequested = true
            Log.d("JitterAnalyzer", "Sampling paused (WiFi/transition)")

            engine.tlsTimingAnalyzer.clearSamples()
            engine.tlsTimingAnalyzer.paused = true
            Log.d("TlsTimingAnalyzer", "TLS sampling paused")
        }
        // Moving onto WiFi from any prior state also pauses both analyzers, but keeps their
        // samples and leaves the engine's own pause window untouched.
        if (!wasWifiActive && engine.wifiActive) {
            Log.i("DetectionEngine", "Cellular→WiFi transition — pausing jitter/TLS analyzers")
            engine.jitterAnalyzer.stopRequested = true
            Log.d("JitterAnalyzer", "Sampling paused (WiFi/transition)")
            engine.tlsTimingAnalyzer.paused = true
            Log.d("TlsTimingAnalyzer", "TLS sampling paused")
        }
            }
            // A capability update is no transition: each restore is counted once, in onAvailable.
            else -> super.onCapabilitiesChanged(network, capabilities)
        }
    }
}
