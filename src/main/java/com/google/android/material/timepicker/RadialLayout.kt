package com.google.android.material.timepicker

/** Stand-in for material's RadialViewGroup, which is package-private in material 1.4.0. */
class RadialLayout {
    /** There are no children to place here. */
    fun updateLayoutParams() {}
}
