package sidesheet

import com.google.android.material.sidesheet.SideSheetBehavior

/** SideSheetBehavior's settling tracker: active while a settle step is posted, toward targetState. */
class StateSettlingTracker(val sheet: SideSheetBehavior<*>) {
    var active = false
    var targetState = 0

    fun continueSettlingToState(state: Int) {
        targetState = state
    }
}
