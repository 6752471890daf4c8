package com.google.android.material.carousel

/** Stand-in for material's CarouselLayoutManager, which material 1.4.0 does not have. */
class CarouselLayoutManager {
    /** Nothing here keeps keylines. */
    fun refreshKeylineState() {}
}
