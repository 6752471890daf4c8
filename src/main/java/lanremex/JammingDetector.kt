package lanremex

import android.content.Context
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.util.Log
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import com.priretor.models.CellSnapshot

/**
 * Infers jamming from service-state outages and signal history. onServiceState and
 * onSignalStrength feed state that detect() evaluates and then clears.
 */
class JammingDetector(val context: Context) {

    private data class JammingPattern(
        val timestampMs: Long,
        val previousRsrp: Int,     // Signal strength before loss
        val previousCellKey: String?,
        val lossDurationMs: Long,  // How long signal was gone
        val newCellKey: String     // What we connected to after
    )

    private data class SignalReading(
        val rsrp: Int,
        val timestampMs: Long
    )

    private val outages = mutableListOf<JammingPattern>()
    // Bounded buffer of the most recent signal readings
    private val readings = ArrayDeque<SignalReading>(20)
    /**
     * -999 means no usable reading yet. It is replaced only by readings stronger than -100 dBm, so
     * it holds the last strong level rather than the latest one.
     */
    private var lastRsrp = -999
    private var lastStrongSignalMs = 0L
    private var cellKey: String? = null

    // Tracks when signal was lost
    private var signalLost = false
    private var lossTimeMs = 0L
    private var lostCellKey: String? = null

    var monitor: NetworkMonitor? = null
    var tracker: SignalTracker? = null

    // Radio listener registration (TelephonyCallback on API 31+, PhoneStateListener below), undone by DetectionService.
    var telephonyCallback: SignalServiceListener? = null
    var phoneStateListener: LegacyPhoneStateListener? = null

    fun onServiceState(state: ServiceState) {
        val now = System.currentTimeMillis()

        when (state.state) {
            ServiceState.STATE_OUT_OF_SERVICE,
            ServiceState.STATE_POWER_OFF -> {
                // Only the first out-of-service or power-off report starts an outage. Repeated
                // reports keep the original loss time and cell.
                if (!signalLost) {
                    signalLost = true
                    lossTimeMs = now
                    lostCellKey = cellKey
                    Log.d("JammingDetector",
                        "Signal lost at $now (was ${lastRsrp}dBm on $lostCellKey)")
                }
            }
            ServiceState.STATE_IN_SERVICE -> {
                // signalLost is not cleared here. detect() clears it once it sees a valid
                // snapshot, so the outage is still measured there.
                if (signalLost) {
                    val outageDuration = now - lossTimeMs
                    Log.d("JammingDetector",
                        "Signal restored after ${outageDuration}ms")
                }
            }
        }
    }

    fun onSignalStrength(strength: SignalStrength) {
        val now = System.currentTimeMillis()
        var rsrp = -999

        // Takes the strongest value across all reported technologies. -999 and Integer.MAX_VALUE
        // are skipped as unavailable.
        for (css in strength.cellSignalStrengths) {
            val r = when (css) {
                is CellSignalStrengthLte  -> css.rsrp
                is CellSignalStrengthNr   -> css.ssRsrp
                is CellSignalStrengthWcdma -> css.dbm
                is CellSignalStrengthGsm  -> css.dbm
                else -> -999
            }
            if (r != -999 && r != Integer.MAX_VALUE && r > rsrp) rsrp = r
        }

        // A reading is stored even when no technology reported a value, and it then carries -999.
        val reading = SignalReading(rsrp, now)
        // Keep at most 20 readings, evicting the oldest
        readings.addLast(reading)
        if (readings.size > 20) {
            readings.removeFirst()
        }

        if (rsrp > -100 && rsrp != -999) {
            lastStrongSignalMs = now
            lastRsrp = rsrp
        }
    }

    fun detect(snapshot: CellSnapshot?): ArrayList<AnomalyEvent> {
        val anomalies = arrayListOf<AnomalyEvent>()
        val now = System.currentTimeMillis()

        // Clean old outages
        outages.removeAll { now - it.timestampMs > SystemConfig.JAMMING_WINDOW }

        // Check if signal was restored and analyze recovery
        if (signalLost && snapshot != null && snapshot.isValid()) {
            // The outage is measured up to this detect() call, not to when service returned, so a
            // late call lengthens it.
            val outageDuration = now - lossTimeMs

            // Outages shorter than 3 s or longer than 90 s are not scored, but signalLost is still
            // cleared below.
            if (outageDuration in 3000L..90000L) {
                // Connected to different cell after outage?
                val cellChanged = lostCellKey != null && lostCellKey != snapshot.key()

                // Was signal strong before?
                val strongBefore = lastRsrp > -100

                // Instant signal loss vs gradual fade-away?
                // In a jamming event, signal cuts off abruptly.
                // In a radio coverage hole, signal fades away gradually.
                val suddenLoss = if (readings.size >= 5) {
                    // Example: six readings with three of five steps weaker gives 0.6, which
                    // counts as a gradual fade. Fewer than five stored readings always counts as
                    // sudden. Only readings up to the loss are judged, not those since.
                    val lastReadings = readings.filter { it.timestampMs <= lossTimeMs }.takeLast(6)
                    if (lastReadings.size >= 4) {
                        val gradualCount = lastReadings.zipWithNext().count { (r1, r2) ->
                            r2.rsrp < r1.rsrp  // Signal weakening = gradual approach
                        }
                        val gradualFade = gradualCount.toDouble() / (lastReadings.size - 1)
                        if (gradualFade >= 0.6) {
                            Log.d("JammingDetector",
                                "Gradual fade detected: ${lastReadings.first().rsrp}dBm → " +
                                "${lastReadings.last().rsrp}dBm over ${lastReadings.size} readings " +
                                "(${(gradualFade * 100).toInt()}% weakening)")
                            false  // Not sudden — coverage hole
                        } else true
                    } else true
                } else true

                // Signal was still strong shortly before it was lost
                val suddenDrop = lossTimeMs - lastStrongSignalMs < 1500

                // A strong signal dropping abruptly and coming back on a different cell
                // is jamming behavior. Gradual weakening = radio hole.
                if (strongBefore && suddenDrop && cellChanged && suddenLoss) {
                    // All four conditions are required. A pattern is recorded only here, and two
                    // recent patterns raise the repeated-jamming anomaly below.
                    val pattern = JammingPattern(
                        timestampMs = now,
                        previousRsrp = lastRsrp,
                        previousCellKey = lostCellKey,
                        lossDurationMs = outageDuration,
                        newCellKey = snapshot.key()
                    )
                    outages.add(pattern)

                    Log.w("JammingDetector",
                        "⚠ JAMMING PATTERN: strong signal (${lastRsrp}dBm) → instant drop → " +
                        "${outageDuration}ms outage → new tower ${snapshot.key()}")

                    anomalies.add(AnomalyEvent(
                        type = AnomalyType.JAMMING_DETECTED,
                        confidence = 0.7,
                        timestampMs = now,
                        description = "Jamming pattern: signal ${lastRsrp}dBm → instant loss → " +
                            "${outageDuration / 1000}s outage → reconnected to different tower " +
                            snapshot.key()
                    ))
                } else if (!suddenLoss) {
                    // Gradual fade = coverage hole, not jamming — log but no anomaly
                    Log.d("JammingDetector", "Signal faded gradually before loss — coverage hole, not jamming")
                } else if (strongBefore && suddenDrop && !cellChanged) {
                    Log.d("JammingDetector", "Instant signal drop but returned to same tower — not jamming")
                }
            }

            // Cleared whether or not the outage was scored, so each outage is evaluated at most
            // once.
            signalLost = false
        }
        // The serving cell, kept as the cell a later outage starts from
        snapshot?.let { cellKey = it.key() }

        // Active jamming: repeated outages in the last 3 minutes
        val recentOutages = outages.count { now - it.timestampMs < 180000L }

        // Counts patterns newer than 180 s among those kept after pruning by JAMMING_WINDOW. This
        // anomaly is added on every detect() call while two such patterns remain.
        if (recentOutages >= 2) {
            anomalies.add(AnomalyEvent(
                type = AnomalyType.JAMMING_DETECTED,
                confidence = 0.9,
                timestampMs = now,
                description = "Repeated jamming: $recentOutages signal disruption patterns in " +
                    "3 minutes — active attack likely"
            ))
        }

        return anomalies
    }
}
