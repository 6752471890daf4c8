package detection

import android.util.Log
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import com.priretor.models.ThreatLevel
import kotlin.math.ln

/**
 * Anomaly pattern correlator — combines signals from multiple detectors
 * over a sliding time window.
 */
class AnomalyCorrelator {

    companion object {
        /** Network-derived anomaly types — suppressed when WiFi is the active network. */
        val NETWORK_DERIVED_TYPES = setOf(
            AnomalyType.JITTER_SHIFT,
            AnomalyType.REAUTH_INFERRED,
            AnomalyType.GUTI_REALLOC_INFERRED,
            AnomalyType.TAU_INFERRED,
        )

        /** Signalling-specific anomaly types. */
        val SIGNALLING_TYPES = setOf(
            AnomalyType.NAS_REJECT,
            AnomalyType.FORCED_REREG,
            AnomalyType.MODEM_RAT_DOWNGRADE,
            AnomalyType.EMM_CAUSE_SUSPICIOUS,
            AnomalyType.NAS_IDENTITY_REQUEST,
            AnomalyType.PAGING_IDENTITY,
        )

        /**
         * Compute combined confidence score from correlated anomalies.
         * Uses weighted combination with correlation bonus.
         */
        fun combinedConfidence(anomalies: List<AnomalyEvent>): Int {
            // Returning 0 here means both branches below always see at least one type.
            if (anomalies.isEmpty()) return 0

            // Group by type, take the highest-confidence event per type
            val byType = anomalies.groupBy { it.type }.mapValues { it.value.maxBy { a -> a.confidence } }

            // Only the highest-confidence event of each type counts, so repeats of one type never
            // raise the score.
            if (byType.size == 1) {
                // Single anomaly type — confidence adjusted by type weight
                // Signalling-specific anomalies are capped at 100, all others at 65
                val event = byType.values.first()
                val isSignalling = event.type in SIGNALLING_TYPES
                val cap = if (isSignalling) 100 else 65
                val typeFactor = event.type.weight
                // Example: weight 0.5 and confidence 0.8 give 0.5 * 80 = 40, below either cap; the
                // cap only ever lowers the result.
                return (typeFactor * (event.confidence * 100)).toInt().coerceAtMost(cap)
            }

            // Multi-type correlation — bonus for distinct type categories
            // Each type contributes: confidence * weight
            val missProduct = byType.values.fold(1.0) { acc, event ->
                acc * (1.0 - event.type.weight * event.confidence)
            }
            // Each type's miss chance (1 - weight * confidence) is multiplied, so two types at 0.5
            // each give 1 - 0.25 = 0.75.
            val combinedScore = 1.0 - missProduct

            // Correlation factor: more distinct types = higher confidence
            val diversityFactor = ln(byType.size.toDouble() + 1.0) * 1.5
            // Jitter shift boost: apply a larger factor when a jitter shift is present
            val hasJitterShift = byType.containsKey(AnomalyType.JITTER_SHIFT)
            val correlationBoost = if (hasJitterShift) 1.3 else 1.0
            // With two types the diversity factor is ln(3) * 1.5 ≈ 1.65, so 0.75 becomes 123
            // before the cap; the factor amplifies rather than discounts.
            val finalConf = (combinedScore * diversityFactor * correlationBoost * 100).toInt()

            return finalConf.coerceAtMost(100)
        }
    }

    // Sliding window of recent anomalies
    val recentAnomalies = mutableListOf<AnomalyEvent>()

    // Escalation hysteresis
    var lastEscalationMs = 0L
    var threatLevel = ThreatLevel.NORMAL

    /**
     * Process a new set of anomalies and correlate with recent history.
     *
     * @param newAnomalies Anomalies from the latest snapshot.
     * @param activeNetworkIsWifi Whether the active network is WiFi. When true,
     *   network-derived anomalies (jitter, re-auth, GUTI, TAU) are suppressed
     *   from the correlation.
     * @return CorrelationResult with adjusted threat level and correlated anomalies.
     */
    fun correlate(
        newAnomalies: List<AnomalyEvent>,
        activeNetworkIsWifi: Boolean = false,
        skipSignallingAdjustment: Boolean = false,
        isNetworkTransitioning: Boolean = false,
    ): CorrelationResult {
        val now = System.currentTimeMillis()

        // Add new anomalies to sliding window
        recentAnomalies.addAll(newAnomalies)
        // Events stay buffered for 10 s but only the last 5 s are scored; events stamped in the
        // future pass both checks.
        recentAnomalies.removeAll { now - it.timestampMs > 10_000L }

        // Get anomalies within correlation window
        val windowStart = now - 5_000L
        val windowed = recentAnomalies.filter { it.timestampMs >= windowStart }

        // When WiFi is active, strip network-derived anomalies
        val correlationInput = if (activeNetworkIsWifi) {
            windowed.filter { it.type !in NETWORK_DERIVED_TYPES }.also { filtered ->
                val stripped = windowed.size - filtered.size
                if (stripped > 0) {
                    Log.d("Correlator", "WiFi active — stripped $stripped network-derived anomalies from correlation")
                }
            }
        } else {
            windowed
        }

        // Compute base confidence
        var baseConfidence = combinedConfidence(correlationInput)

        // Without jamming or signalling anomalies there is no confidence; without jamming,
        // only the signalling anomalies are scored.
        if (!skipSignallingAdjustment) {
        val hasJamming = correlationInput.any { it.type == AnomalyType.JAMMING_DETECTED }
        val hasSignalling = correlationInput.any { it.type in SIGNALLING_TYPES }
        if (!hasJamming && !hasSignalling) {
            baseConfidence = 0
        } else if (!hasJamming) {
            // Rescoring only the signalling subset drops every other type's contribution; with
            // jamming present all types count, and skipSignallingAdjustment bypasses this gating
            // entirely.
            baseConfidence = combinedConfidence(correlationInput.filter { it.type in SIGNALLING_TYPES })
        }
        } // end if (!skipSignallingAdjustment)

        // Network transition gate — when a handover or network type change is
        // in progress, cap confidence at MEDIUM.
        if (isNetworkTransitioning && baseConfidence > 65) {
            Log.d("Correlator", "Network transitioning — capping confidence from $baseConfidence to 65")
            baseConfidence = 65
        }

        val newThreatLevel = ThreatLevel.fromConfidence(baseConfidence)

        // Hysteresis: escalate immediately, de-escalate only 60s after the last escalation
        if (newThreatLevel.ordinal > threatLevel.ordinal) {
            threatLevel = newThreatLevel
            lastEscalationMs = now
        } else if (newThreatLevel.ordinal < threatLevel.ordinal) {
            if (now - lastEscalationMs > 60_000L) {
                threatLevel = newThreatLevel
            }
        } else {
            // A repeated level refreshes the timestamp, so a steady level keeps extending the 60 s
            // hold before any drop.
            lastEscalationMs = now
        }

        // isDecaying is true while the held level sits above the freshly computed one.
        return CorrelationResult(
            threatLevel = threatLevel,
            confidence = baseConfidence,
            correlatedAnomalies = correlationInput,
            windowAnomalyCount = correlationInput.size,
            isDecaying = threatLevel != newThreatLevel,
        )
    }
}
