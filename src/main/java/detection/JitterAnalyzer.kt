package detection

import android.util.Log
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import com.priretor.models.JitterStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

class JitterAnalyzer {

    companion object {
        private const val TAG = "JitterAnalyzer"

        // Multi-server baseline collection: probe every 3s for ~4min before active monitoring
        private const val BASELINE_NEEDED = 80

        // DFA scale factors for correlation analysis
        private val DFA_SCALES = listOf(8, 10, 12, 16, 20)

        // Correlated shift detection — multi-server consensus
        private const val CORRELATION_RATIO = 0.70             // 70% of servers must agree
        // Consecutive correlated readings required before an anomaly is reported
        private const val CORRELATION_MIN_SUSTAINED = 3

        private const val CONFIDENCE_JITTER_FLOOR = 0.7   // RTT physical floor violation

        // Detection cycle interval
        private const val CYCLE_INTERVAL_MS = 3_000L // 3s between probe rounds

        // ── 5 servers ──────────────────────────────────────────────────────────
        private val SERVERS = listOf(
            ProbeTarget("1.1.1.1", label = "Cloudflare"),
            ProbeTarget("8.8.8.8", label = "Google"),
            ProbeTarget("9.9.9.9", label = "Quad9"),
            ProbeTarget("208.67.222.222", label = "OpenDNS"),
            ProbeTarget("76.76.2.0", label = "ControlD")
        )

        private fun stdDev(data: List<Double>): Double {
            if (data.size < 2) return 0.0
            val avg = data.average()
            var sumSq = 0.0
            data.forEach { sumSq += (it - avg).pow(2) }
            // Sample standard deviation (divides by n - 1); fewer than 2 points gives 0.
            return sqrt(sumSq / (data.size - 1))
        }

        private fun skewness(data: List<Double>): Double {
            if (data.size < 3) return 0.0
            val n = data.size
            val avg = data.average()
            val sd = stdDev(data)
            if (sd == 0.0) return 0.0
            var sumCube = 0.0
            data.forEach { sumCube += ((it - avg) / sd).pow(3) }
            // The moment sum is divided by n while sd is the n - 1 sample value.
            return sumCube / n
        }

        // ── Kurtosis of jitter distribution ─────────────────────────
        // Captures tail weight
        private fun kurtosis(data: ArrayList<Double>): Double {
            if (data.size < 4) return 0.0
            val n = data.size
            val avg = data.average()
            val sd = stdDev(data)
            if (sd == 0.0) return 0.0
            var sumFourth = 0.0
            data.forEach { sumFourth += ((it - avg) / sd).pow(4) }
            return (sumFourth / n) - 3.0  // excess kurtosis (normal = 0)
        }

        // ── Hurst Exponent via simplified R/S analysis ────────────────
        // Detects loss of long-range memory in jitter
        private fun computeHurst(data: ArrayList<Double>): Double {
            if (data.size < 20) return -1.0
            val n = data.size
            val avg = data.average()

            // Compute cumulative deviation
            val deviations = DoubleArray(n)
            deviations[0] = data[0] - avg
            for (i in 1 until n) {
                deviations[i] = deviations[i - 1] + (data[i] - avg)
            }

            // R/S statistic for multiple sub-series lengths
            val logN = ArrayList<Double>()
            val logRS = ArrayList<Double>()
            // Lengths longer than half the data are dropped; at least 24 samples are needed to
            // keep 8, 10 and 12. With 20 samples only 8 and 10 remain, and -1.0 is returned.
            val subLengths = listOf(8, 10, 12, 16, 20).filter { it <= n / 2 }
            if (subLengths.size < 3) return -1.0

            for (subLen in subLengths) {
                val numSegments = n / subLen
                if (numSegments < 1) continue
                val segmentData = ArrayList<Double>()
                for (seg in 0 until numSegments) {
                    val start = seg * subLen
                    val end = start + subLen
                    if (end > n) continue
                    val segAvg = data.subList(start, end).average()
                    val segDev = DoubleArray(subLen)
                    segDev[0] = data[start] - segAvg
                    for (i in 1 until subLen) {
                        segDev[i] = segDev[i - 1] + (data[start + i] - segAvg)
                    }
                    val range = (segDev.max() - segDev.min())
                    val sd = stdDev(data.subList(start, end))
                    // Segments with zero spread are skipped instead of dividing by zero.
                    if (sd > 0) segmentData.add(range / sd)
                }
                if (segmentData.isNotEmpty()) {
                    logN.add(ln(subLen.toDouble()))
                    logRS.add(ln(segmentData.average()))
                }
            }
            if (logN.size < 3) return -1.0

            // Linear regression on log-log plot
            val meanX = logN.average()
            val meanY = logRS.average()
            val n2 = logN.size
            var ssXY = 0.0; var ssXX = 0.0
            for (i in 0 until n2) {
                val dx = logN[i] - meanX
                ssXY += dx * (logRS[i] - meanY)
                ssXX += dx * dx
            }
            // The slope is clamped to 0..1; -1.0 is the no-estimate result shared with the early
            // returns.
            return if (ssXX > 0) (ssXY / ssXX).coerceIn(0.0, 1.0) else -1.0
        }

        // ── Detrended Fluctuation Analysis (DFA) ─────────────────────────────────
        // Returns alpha exponent: ~0.5 = noise, >0.5 = correlated, <0.5 = anti-correlated
        private fun computeDfa(data: ArrayList<Double>): Double {
            if (data.size < 20) return -1.0
            val n = data.size
            val avg = data.average()

            // Cumulative sum (profile)
            val profile = DoubleArray(n)
            profile[0] = data[0] - avg
            for (i in 1 until n) {
                profile[i] = profile[i - 1] + (data[i] - avg)
            }

            val logScale = ArrayList<Double>()
            val logFluct = ArrayList<Double>()

            for (scale in DFA_SCALES) {
                // The same half-length rule as computeHurst: 24 samples keep scales 8, 10 and 12,
                // and 80 samples keep all five.
                if (scale > n / 2) continue
                val numBoxes = n / scale
                if (numBoxes < 1) continue
                var totalVariance = 0.0

                for (box in 0 until numBoxes) {
                    val start = box * scale
                    // Linear detrend within each box
                    var sumX = 0.0; var sumY = 0.0; var sumXY = 0.0; var sumX2 = 0.0
                    for (i in 0 until scale) {
                        val x = i.toDouble()
                        val y = profile[start + i]
                        sumX += x; sumY += y; sumXY += x * y; sumX2 += x * x
                    }
                    val denom = scale * sumX2 - sumX * sumX
                    // The denominator is zero only for a one-point box; the trend then falls back
                    // to a flat line.
                    val a = if (denom != 0.0) (scale * sumXY - sumX * sumY) / denom else 0.0
                    val b = (sumY - a * sumX) / scale

                    // Compute variance of detrended residuals
                    for (i in 0 until scale) {
                        totalVariance += (profile[start + i] - (a * i + b)).pow(2)
                    }
                }
                totalVariance /= (numBoxes * scale)
                logScale.add(ln(scale.toDouble()))
                logFluct.add(ln(sqrt(totalVariance)))
            }

            if (logScale.size < 3) return -1.0

            // Linear regression on log-log DFA plot → alpha
            val meanX = logScale.average()
            val meanY = logFluct.average()
            var ssXY = 0.0; var ssXX = 0.0
            for (i in logScale.indices) {
                val dx = logScale[i] - meanX
                ssXY += dx * (logFluct[i] - meanY)
                ssXX += dx * dx
            }
            // Alpha is clamped to 0..2, wider than the Hurst clamp, so values above 1 still
            // register.
            return if (ssXX > 0) (ssXY / ssXX).coerceIn(0.0, 2.0) else -1.0
        }
    }

    // Sustained correlated shift tracking — persists across detectAnomalies() calls
    private var sustainedCorrelatedCount = 0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var monitorJob: Job? = null
    @Volatile var stopRequested = false

    // Track failed connections across rounds to detect restricted networks
    @Volatile private var failedRounds = 0
    @Volatile private var totalProbes = 0
    @Volatile private var failedProbes = 0
    @Volatile private var restricted = false

    // Per-server state
    private val serverStates = LinkedHashMap<ProbeTarget, BaselineState>(SERVERS.size).apply {
        for (server in SERVERS) {
            put(server, BaselineState())
        }
    }

    // ── Per-server: probe once with connection-failure tracking ─────────────────────
    // Returns true when the server answered.
    private suspend fun probeServerOnce(server: ProbeTarget): Boolean {
        // Failed probes (rtt < 0) are counted, not recorded as samples;
        // probeRound() derives the restricted-network state from these counts.
        val rtt = TcpProber.measureRtt(server)
        // These counters are cumulative for the life of this instance, so the fail ratio in
        // probeRound() is a lifetime ratio, not a per-round one. The five probes of a round run
        // at once, so each increment takes the lock.
        synchronized(this) { totalProbes++ }

        if (rtt < 0) {
            synchronized(this) { failedProbes++ }

            // Clear bootstrap if this server previously succeeded, so the baseline is rebuilt.
            val state = serverStates[server]!!
            // Only a server that has produced active-phase samples is reset; a server failing
            // mid-bootstrap keeps its partial baseline and carries on filling it.
            if (state.ready && state.current.isNotEmpty()) {
                Log.d(TAG, "${server.host}: bootstrap cleared \u2014 was working before, now failing (VPN disconnected?)")
                state.ready = false
                state.current.clear()
                state.baseline.clear()
            }
            return false
        }

        val state = serverStates[server]!!

        // Bootstrap phase: just collect baseline
        if (!state.ready) {
            state.baseline.add(rtt)
            if (state.baseline.size > BASELINE_NEEDED) state.baseline.removeAt(0)
            if (state.baseline.size >= BASELINE_NEEDED) {
                val b = ArrayList(state.baseline)
                state.baselineMean = b.average()
                // A spread of 0.01 or less is replaced by 1.0, so a flat baseline (e.g. eighty
                // identical RTTs, spread 0) cannot make later z-scores divide by zero.
                state.baselineStdDev = stdDev(b).takeIf { it > 0.01 } ?: 1.0
                state.baselineSkew = skewness(b)
                state.baselineKurtosis = kurtosis(b)
                state.ready = true
                // The active window starts empty once the baseline is frozen, so z-scores compare
                // only samples taken after bootstrap.
                state.current.clear()
            }
            return true
        }

        // Active phase: keep a rolling window of recent RTTs
        state.current.add(rtt)
        // Rolling window of 60 samples, about 3 minutes at one probe per 3s round.
        if (state.current.size > 60) state.current.removeAt(0)
        return true
    }

    // ── One full probe round across all servers (parallel) ─────────────────────
    internal suspend fun probeRound() {
        // Probe all servers in parallel using async/await
        val deferred = SERVERS.map { server -> scope.async { probeServerOnce(server) } }
        val results = deferred.awaitAll()

        // Only consecutive network-wide failures count toward restriction;
        // any reachable server resets the counter.
        val anySuccess = results.count { it } > 0
        if (anySuccess) {
            failedRounds = 0  // any server reachable resets the counter
        } else {
            failedRounds++
        }

        // Detect restricted network: if >=60% of probes fail, or if 5+ consecutive rounds all fail
        if (totalProbes >= 10) {
            val failRatio = failedProbes.toDouble() / totalProbes
            val wasRestricted = restricted
            // Restriction clears only when the lifetime fail ratio falls below 0.6 and fewer than
            // 5 all-failed rounds have come in a row.
            restricted = failRatio >= 0.6 || failedRounds >= 5
            if (restricted && !wasRestricted) {
                Log.w(TAG, "Network appears restricted — ${(failRatio * 100).toInt()}% connection failures (${failedProbes}/${totalProbes}). " +
                    "Firewall/VPN likely blocking TCP probes.")
            } else if (!restricted && wasRestricted) {
                Log.i(TAG, "Network restriction cleared — connections succeeding again")
            }
        }
    }

    // ── Anomaly detection ────────────────────────────────────────────────────────

    fun detectAnomalies(): ArrayList<AnomalyEvent> {
        val anomalies = ArrayList<AnomalyEvent>()
        val now = System.currentTimeMillis()

        // When network restriction detected, suppress jitter anomalies — sparse data is unreliable
        if (restricted) {
            Log.d(TAG, "Network restricted — suppressing all jitter anomalies (false positive prevention)")
            return anomalies
        }

        // Build mean z-scores per server (per-server outlier detection)
        val perServerZ = LinkedHashMap<ProbeTarget, Double>()
        val perServerOut = LinkedHashMap<ProbeTarget, Boolean>()

        for ((s, st) in serverStates) {
            if (!st.ready || st.current.size < 8) continue
            val currentMean = st.current.average()
            // The divisor is never below 1.0. Example: baseline mean 20, spread floored to 1.0,
            // current mean 23 gives z = 3, an outlier.
            val sd = if (st.baselineStdDev < 1.0) 1.0 else st.baselineStdDev
            val z = (currentMean - st.baselineMean) / sd
            perServerZ[s] = z
            perServerOut[s] = z > 2.0  // 2σ for early detection
        }

        if (perServerZ.isEmpty()) return anomalies

        val total = perServerZ.size
        val outCount = perServerOut.values.count { it }
        val ratio = outCount.toDouble() / total

        // Both limits must hold: with 5 ready servers at least 4 must be outliers (4/5 = 0.8),
        // with 4 servers 3/4, with 3 servers all 3, and with 2 or fewer servers never.
        if (ratio >= CORRELATION_RATIO && outCount >= 3) {
            // Track sustained correlation first — only emit anomaly
            // after CORRELATION_MIN_SUSTAINED consecutive readings
            sustainedCorrelatedCount++
            if (sustainedCorrelatedCount >= CORRELATION_MIN_SUSTAINED) {
                val avgZ = perServerZ.values.average()
                anomalies.add(AnomalyEvent(
                    type = AnomalyType.JITTER_SHIFT,
                    confidence = (ratio * 0.8).coerceIn(0.5, 0.95),
                    timestampMs = now,
                    details = String.format("Sustained correlated shift across $outCount/$total servers for $sustainedCorrelatedCount readings (+%.1fσ avg)", avgZ)
                ))
            } else {
                Log.d(TAG, "Correlated shift ($sustainedCorrelatedCount/$CORRELATION_MIN_SUSTAINED sustained needed)")
            }
        } else {
            // Reset sustained counter — pattern not persistent
            val wasSustained = sustainedCorrelatedCount
            // Any call that misses the consensus test restarts the streak from zero.
            sustainedCorrelatedCount = 0
            if (wasSustained > 0) {
                Log.d(TAG, "Anomaly cleared after ${wasSustained} readings")
            }
            if (outCount == 1) {
                val outlier = perServerOut.entries.firstOrNull { it.value }?.key
                Log.d(TAG, "Single-server shift on ${outlier?.label ?: "?"} — congestion, not relay")
            }
        }

        // RTT floor detection: RTT below the physical minimum for a remote server
        for ((server, st) in serverStates) {
            // The floor is checked on the active window only, whether or not the server is ready;
            // failed probes are never stored, so only a zero RTT is excluded by the lower bound.
            if (st.current.isEmpty()) continue
            val minRtt = st.current.minOrNull() ?: continue
            // Only positive RTTs are considered
            if (minRtt < 1.5 && minRtt > 0) {
                anomalies.add(AnomalyEvent(
                    type = AnomalyType.JITTER_SHIFT,
                    confidence = CONFIDENCE_JITTER_FLOOR,
                    timestampMs = now,
                    details = String.format("RTT floor violation on ${server.label}: %.1fms (below physical minimum for remote server)", minRtt)
                ))
            }
        }

        // Multi-server CoV: unnaturally low coefficient of variation across servers
        val readyServers = serverStates.filterValues { it.ready && it.current.size >= 10 }
        if (readyServers.size >= 3) {
            val covValues = readyServers.values.map { st ->
                val m = st.current.average()
                // A non-positive mean adds 1.0, which pulls the average away from the 0.15
                // threshold.
                if (m > 0) stdDev(st.current) / m else 1.0
            }
            val avgCov = covValues.average()
            if (avgCov < 0.15) {
                anomalies.add(AnomalyEvent(
                    type = AnomalyType.JITTER_SHIFT,
                    confidence = ((0.15 - avgCov) / 0.15).coerceIn(0.2, 0.7),
                    timestampMs = now,
                    details = String.format("Latency unnaturally consistent across ${readyServers.size} servers: CoV=%.3f", avgCov)
                ))
            }
        }

        // Skewness / kurtosis of the first server vs its baseline
        val cloudflare = serverStates[SERVERS[0]]
        if (cloudflare != null && cloudflare.ready && cloudflare.current.size >= 10) {
            val curSkew = skewness(cloudflare.current)
            val curKurt = kurtosis(cloudflare.current)
            // Skewed baseline but now suspiciously symmetric
            if (cloudflare.baselineSkew > 0.5 && curSkew < 0.15) {
                anomalies.add(AnomalyEvent(
                    type = AnomalyType.JITTER_SHIFT,
                    confidence = 0.35,
                    timestampMs = now,
                    details = String.format("Jitter distribution symmetric (skew=%.2f vs baseline %.2f)", curSkew, cloudflare.baselineSkew)
                ))
            }
            // Heavy tails should remain heavy (kurt>1.5 at baseline)
            if (cloudflare.baselineKurtosis > 1.5 && curKurt < 0.75) {
                anomalies.add(AnomalyEvent(
                    type = AnomalyType.JITTER_SHIFT,
                    confidence = 0.3,
                    timestampMs = now,
                    details = String.format("Jitter tails too thin (kurt=%.2f vs baseline %.2f)", curKurt, cloudflare.baselineKurtosis)
                ))
            }
        }

        return anomalies
    }

    // ── Hurst / DFA memory analysis ─────────────────────
    fun detectMemoryAnomalies(): ArrayList<AnomalyEvent> {
        val anomalies = ArrayList<AnomalyEvent>()
        // Every memory feature reads only the first server's buffers.
        val cloudflare = serverStates[SERVERS[0]] ?: return anomalies
        if (!cloudflare.ready) return anomalies
        val now = System.currentTimeMillis()

        // Need combined baseline + current for Hurst (needs time-ordered data)
        val basePlusCurrent = ArrayList<Double>(cloudflare.baseline.size + cloudflare.current.size)
        basePlusCurrent.addAll(cloudflare.baseline)
        basePlusCurrent.addAll(cloudflare.current)
        if (basePlusCurrent.size < 30) return anomalies

        // Hurst exponent: loss of long-range memory structure
        val baseHurst = computeHurst(cloudflare.baseline)
        val curHurst = if (cloudflare.current.size >= 20) computeHurst(cloudflare.current) else -1.0

        // DFA exponent for baseline and current
        val baseDfa = computeDfa(cloudflare.baseline)
        val curDfa = if (cloudflare.current.size >= 20) computeDfa(cloudflare.current) else -1.0

        // A result of -1.0 means no estimate; it lies outside 0.0..0.55, so a missing current
        // Hurst never triggers this check.
        if (baseHurst > 0.6 && curHurst in 0.0..0.55) {
            // Baseline had memory, current doesn't
            anomalies.add(AnomalyEvent(
                type = AnomalyType.JITTER_SHIFT,
                confidence = ((0.6 - curHurst) / 0.3).coerceIn(0.3, 0.7),
                timestampMs = now,
                details = String.format("Jitter memory anomaly: Hurst=%.2f (baseline %.2f) — network lost natural long-range dependence", curHurst, baseHurst)
            ))
        }

        // Also check: Hurst≈1 in current but not baseline = artificial smoothing/noise injection
        if (baseHurst < 0.9 && curHurst > 0.95) {
            anomalies.add(AnomalyEvent(
                type = AnomalyType.JITTER_SHIFT,
                confidence = 0.5,
                timestampMs = now,
                details = String.format("Jitter over-correlated: Hurst=%.2f (baseline %.2f) — possible artificial noise injection", curHurst, baseHurst)
            ))
        }

        // DFA anomaly: current alpha drops below baseline
        if (baseDfa > 0.6 && curDfa in 0.0..0.55) {
            anomalies.add(AnomalyEvent(
                type = AnomalyType.JITTER_SHIFT,
                confidence = ((0.6 - curDfa) / 0.3).coerceIn(0.3, 0.65),
                timestampMs = now,
                details = String.format("DFA anomaly: α=%.2f (baseline %.2f) — detrended fluctuation shows loss of natural correlation", curDfa, baseDfa)
            ))
        }

        return anomalies
    }

    // ── Status accessors ─────────────────────────────────────────────────────────

    fun getStatus(): JitterStatus {
        val cloudflare = serverStates[SERVERS[0]] ?: return JitterStatus()
        // Return 0 samples until the first server has enough current data; buffers are left intact.
        if (cloudflare.current.size < 5) {
            // Report total collected samples so UI can show progress
            val totalSamples = serverStates.values.sumOf { it.baseline.size + it.current.size }
            return JitterStatus(0.0, 0.0, 0.0, 0.0, false, totalSamples)
        }
        val cur = cloudflare.current

        val avg = cur.average()
        val sd = stdDev(cur)
        val skew = skewness(cur)
        val kurt = kurtosis(cur)

        // Use same normalized drift as detectAnomalies
        val anyDrifted = serverStates.values.any { st ->
            if (!st.ready || st.current.size < 8) false
            else {
                val currentMean = st.current.average()
                val nd = if (st.baselineStdDev < 1.0) 1.0 else st.baselineStdDev
                ((currentMean - st.baselineMean) / nd) > 2.0
            }
        }

        // Total sample count for UI progress
        val totalSamples = serverStates.values.sumOf { it.baseline.size + it.current.size }

        return JitterStatus(avg, sd, skew, kurt, anyDrifted, totalSamples)
    }

    // ── External samples ─────────────────────────────────────────────────────────

    /**
     * A round trip measured outside the probes (the modem's own sample) joins the first server's
     * series, the one the distribution and memory features read. [ptoUs] is only logged.
     */
    fun addSample(rttMs: Double, ptoUs: Long) {
        if (rttMs <= 0) return
        val state = serverStates[SERVERS[0]]!!
        synchronized(state) {
            if (state.ready) {
                state.current.add(rttMs)
                if (state.current.size > 60) state.current.removeAt(0)
            } else {
                state.baseline.add(rttMs)
                if (state.baseline.size > BASELINE_NEEDED) state.baseline.removeAt(0)
            }
        }
        Log.v(TAG, "External sample: rtt=${rttMs}ms pto=${ptoUs}us")
    }

    /** Drops every server's samples; baselines are collected again from scratch. */
    fun clearSamples() {
        for (state in serverStates.values) synchronized(state) {
            state.ready = false
            state.baseline.clear()
            state.current.clear()
        }
        sustainedCorrelatedCount = 0
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────────

    fun start() {
        stopRequested = false
        // stopRequested is cleared before this check, so calling start() while a loop is still
        // running cancels a pending stop instead of launching a second loop.
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch {
            // Wait for the socket factory before starting the probe loop.
            while (!TcpProber.awaitReady(5000)) {
                Log.d(TAG, "Waiting for socket factory...")
                delay(1000)
            }
            Log.d(TAG, "Socket factory ready, starting probe loop")
            while (isActive && !stopRequested) {
                probeRound()
                // The pause follows each round, so the real period is the round's duration plus
                // 3s.
                delay(CYCLE_INTERVAL_MS)
            }
        }
        Log.i(TAG, "Multi-server jitter started → ${SERVERS.size} targets")
    }
}
