package com.google.android.material.sidesheet

import android.view.View
import androidx.customview.widget.ViewDragHelper

/** Stand-in for material's SideSheetBehavior (not in material 1.4.0): i drag helper, h state. */
class SideSheetBehavior<V : View> {
    var i: ViewDragHelper? = null
    var h = 0

    /** setStateInternal in the library. */
    fun r(state: Int) {
        h = state
    }
}
