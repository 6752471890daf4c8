package com.priretor.models

/**
 * Recorded detection event.
 */
data class DetectionEvent(
    val id: Long = 0,
    val timestampMs: Long,
    val threatLevel: String,
    val confidence: Int,
    val anomalyTypes: String,
    val description: String,
    val cellKey: String? = null,
    val jitterMeanMs: Double? = null,
    val jitterStdDev: Double? = null
)
