/*
 * Classifies the device as still, walking or driving by combining accelerometer magnitude variance
 * with how often the serving cell changed in the last five minutes, and maps that state to polling
 * settings. Accelerometer events fill a 50-sample sliding window, and classify runs on every event
 * once the window is full. onCellChanged timestamps feed the cell vote. setState debounces
 * transitions before notifying listener, and getPollingConfig reads whatever state was last
 * accepted.
 */
package lanremex

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt

class MotionDetector(context: Context) : SensorEventListener {

    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /**
     * Volatile makes a state written on the sensor callback thread visible to callers of
     * getPollingConfig on other threads.
     */
    @Volatile
    var state: MotionState = MotionState.UNKNOWN
        private set

    var listener: ((MotionState) -> Unit)? = null

    /** Latest accelerometer event received; cleared when the listener is unregistered. */
    var lastEvent: SensorEvent? = null

    // Rolling buffer of accelerometer magnitudes
    private val magnitudes = ArrayList<Double>(50)
    private var lastChangeMs = 0L
    // Written from the cell monitor's thread and read by classify() on the sensor thread
    private val cellChangeTimes = CopyOnWriteArrayList<Long>()

    // ── State ─────────────────────────────────────────────────────────────────

    private fun setState(new: MotionState, timestampMs: Long, reason: String) {
        // A changed state is dropped if it comes 5000 ms or less after the last accepted change.
        // Example: a change accepted at 10000 blocks a new one at 15000 but allows one at 15001. A
        // dropped change is simply re-proposed by the next classify call.
        if (new == state) return
        if (timestampMs - lastChangeMs <= 5000L) return
        val old = state
        state = new
        lastChangeMs = timestampMs
        Log.i("MotionDetector", "Motion: $old → $new ($reason)")
        listener?.invoke(new)
    }

    // ── Sensor callbacks ──────────────────────────────────────────────────────

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        lastEvent = event

        val x = event.values[0].toDouble()
        val y = event.values[1].toDouble()
        val z = event.values[2].toDouble()
        // The magnitude includes gravity, about 9.81 at rest. Only its variance is classified, so
        // the constant gravity component cancels out.
        val magnitude = sqrt(x * x + y * y + z * z)

        magnitudes.add(magnitude)
        // Removing index 0 keeps the 50 newest samples. Once the window is full, every further
        // event reclassifies, not every fiftieth.
        if (magnitudes.size > 50) {
            magnitudes.removeAt(0)
        }

        if (magnitudes.size >= 50) {
            classify()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Records a serving-cell change for the cell vote; changes older than 5 minutes are dropped. */
    fun onCellChanged() {
        val now = System.currentTimeMillis()
        cellChangeTimes.add(now)
        // The list is pruned only here, so entries can age past five minutes between calls.
        // classify applies the same 300000 ms cutoff again when counting.
        cellChangeTimes.removeAll { now - it >= 300000L }
    }

    // ── Classification ────────────────────────────────────────────────────────

    private fun classify() {
        // Accelerometer variance
        val mean = magnitudes.average()
        // This is the sample variance, dividing by n - 1. Classify only runs with 50 samples, so
        // the divisor is 49.
        val variance = magnitudes.sumOf { (it - mean) * (it - mean) } / (magnitudes.size - 1)

        // Cell ID changes in the last 5 minutes
        val now = System.currentTimeMillis()
        val recentCellChanges = cellChangeTimes.count {
            now - it < 300000L
        }

        // The 0.3 and 2.0 branches both vote WALKING. Effectively, below 0.3 is STILL, 0.3 up to
        // 8.0 is WALKING, and 8.0 or more is DRIVING.
        val accelVote = when {
            variance >= 8.0 -> MotionState.DRIVING
            variance >= 2.0 -> MotionState.WALKING
            variance >= 0.3 -> MotionState.WALKING
            else -> MotionState.STILL
        }

        val cellVote = when {
            recentCellChanges >= 3 -> MotionState.DRIVING
            recentCellChanges >= 1 -> MotionState.WALKING
            else -> MotionState.STILL
        }

        // Combine: accelerometer STILL wins; otherwise take the cell vote when it indicates more motion
        val combined = when {
            accelVote == MotionState.STILL -> MotionState.STILL
            // Whether the cell vote overrides depends on the declaration order of MotionState,
            // because the comparison uses ordinals.
            accelVote.ordinal < MotionState.WALKING.ordinal || cellVote.ordinal > accelVote.ordinal -> cellVote
            else -> accelVote
        }

        setState(combined, now, "accel=%.2f cell=%d".format(variance, recentCellChanges))
    }

    // ── Polling configuration helpers ─────────────────────────────────────────

    data class PollingConfig(
        val evaluationIntervalMin: Int,    // minutes between evaluations
        val minTimeOnTowerMs: Long,        // minimum ms on a cell before scoring it
        val rfTimerMultiplier: Double      // scan timer multiplier
    )

    /**
     * UNKNOWN gets the same settings as STILL. Faster motion lengthens the evaluation interval and
     * the scan multiplier, but shortens the minimum time on a tower.
     */
    fun getPollingConfig(): PollingConfig = when (state) {
        MotionState.STILL ->
            PollingConfig(
                evaluationIntervalMin = 3,
                minTimeOnTowerMs = 300000L,
                rfTimerMultiplier = 1.0
            )
        MotionState.WALKING ->
            PollingConfig(
                evaluationIntervalMin = 5,
                minTimeOnTowerMs = 180000L,
                rfTimerMultiplier = 1.3
            )
        MotionState.DRIVING ->
            PollingConfig(
                evaluationIntervalMin = 10,
                minTimeOnTowerMs = 60000L,
                rfTimerMultiplier = 1.8
            )
        MotionState.UNKNOWN ->
            PollingConfig(
                evaluationIntervalMin = 3,
                minTimeOnTowerMs = 300000L,
                rfTimerMultiplier = 1.0
            )
    }
}
