/*
 * Adapts DashboardFragment.renderSnapshot to a plain function type, so it can be passed anywhere a
 * DetectionSnapshot callback is taken.
 */
package app.ui

import com.priretor.models.DetectionSnapshot

/**
 * Every variant value renders the snapshot through DashboardFragment.renderSnapshot.
 */
class SnapshotCallback(val fragment: DashboardFragment, val variant: Int) : (DetectionSnapshot) -> Unit {
    override fun invoke(snapshot: DetectionSnapshot) {
        when (variant) {
            0 -> fragment.renderSnapshot(snapshot)
            else -> fragment.renderSnapshot(snapshot)
        }
    }
}
