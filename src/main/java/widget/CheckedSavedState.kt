package widget

import android.os.Parcel
import androidx.customview.view.AbsSavedState

// Library view saved states read by MultiTypeParcelCreator.

/** Superclass state, then the checked flag. */
class CheckedSavedState(source: Parcel) : AbsSavedState(source, null) {
    var checked = false
}

class CounterState {
    var count = 0
}
