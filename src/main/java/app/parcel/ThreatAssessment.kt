package app.parcel

import android.os.Parcel
import androidx.customview.view.AbsSavedState

/** A library view's saved state (kind 0 of MultiTypeParcelCreator): superclass state, then value. */
class ThreatAssessment(source: Parcel) : AbsSavedState(source, null) {
    var value: Int? = null
}
