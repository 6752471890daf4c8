package app.ui

import com.priretor.models.DetectionSnapshot

/**
 * Every variant value renders the snapshot through DetectionFragment2.renderSnapshot.
 */
class SnapshotCallback(val fragment: DetectionFragment2, val variant: Int) : (DetectionSnapshot) -> Unit {
    override fun invoke(snapshot: DetectionSnapshot) {
        when (variant) {
            0 -> fragment.renderSnapshot(snapshot)
            else -> fragment.renderSnapshot(snapshot)
        }
    }
}
