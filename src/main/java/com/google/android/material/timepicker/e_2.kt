package com.google.android.material.timepicker

/** Stand-in for material's RadialViewGroup, which is package-private in material 1.4.0. */
class e_2 {
    /** updateLayoutParams in the library; there are no children to place here. */
    fun m() {}
}
