package com.priretor.models

/**
 * A cell tower that has been seen during monitoring.
 */
data class KnownCell(
    val cellKey: String,
    val type: String,
    val mcc: Int,
    val mnc: Int,
    val cellId: Long,
    val areaCode: Int,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val seenCount: Int = 1,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
) {
    /**
     * Exactly 0.0/0.0 counts as no location, because it is the default when no coordinates are
     * given.
     */
    fun hasLocation() = lat != 0.0 || lon != 0.0
}
