package sidesheet

import com.google.android.material.sidesheet.SideSheetBehavior

/** SideSheetBehavior's settling tracker: active while a settle step is posted, view the target state. */
class SideSheetHider(val sheet: SideSheetBehavior<*>) {
    var active = false
    var view = 0

    /** continueSettlingToState in the library. */
    fun hide(state: Int) {
        view = state
    }
}
