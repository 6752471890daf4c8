package com.google.android.material.sidesheet

import android.view.View
import androidx.customview.widget.ViewDragHelper

/** Stand-in for material's SideSheetBehavior (not in material 1.4.0). */
class SideSheetBehavior<V : View> {
    var viewDragHelper: ViewDragHelper? = null
    var state = 0

    fun setStateInternal(state: Int) {
        this.state = state
    }
}
