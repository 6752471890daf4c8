package detection

import android.util.Log
import lanremex.MotionState
import com.priretor.models.AnomalyEvent

/**
 * Single-argument functions over anomaly events and motion state changes, selected by [kind].
 */
class DetectionSelector(val kind: Int) : (Any?) -> Any? {

    /**
     * Kinds 0 and 1 read the event's type name and description; any other kind treats the argument
     * as a MotionState, logs it and returns Unit. A mismatched argument type throws.
     */
    override fun invoke(o: Any?): Any? {
        when (kind) {
            0 -> {
                val event = o as AnomalyEvent
                return event.type.name
            }
            1 -> {
                val event = o as AnomalyEvent
                return event.description
            }
            else -> {
                val newState = o as MotionState
                Log.i("DetectionEngine", "Motion state changed: $newState — adjusting detection parameters")
                return Unit
            }
        }
    }

    companion object {
        /** Selects the anomaly type name. */
        val typeNameSelector = DetectionSelector(0)

        /** Selects the anomaly description. */
        val descriptionSelector = DetectionSelector(1)

        /** Logs motion state transitions. */
        val motionLogger = DetectionSelector(2)
    }
}
