package counter

import android.os.Parcel
import androidx.customview.view.AbsSavedState

/** A library view's saved state: superclass state, then count. */
class SavedCounter(source: Parcel) : AbsSavedState(source, null) {
    var count = 0
}
