package com.google.android.material.carousel

/** Stand-in for material's CarouselLayoutManager, which material 1.4.0 does not have. */
class CarouselLayoutManager {
    /** refreshKeylineState in the library; nothing here keeps keylines. */
    fun g0() {}
}
