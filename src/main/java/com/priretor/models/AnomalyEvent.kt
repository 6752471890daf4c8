package com.priretor.models

/**
 * One anomaly reported by a detector. [confidence] is 0..1; [details] is the detector's text and
 * [description] defaults to it; [rawJson] carries the source record where a monitor has one.
 */
data class AnomalyEvent(
    val type: AnomalyType,
    val confidence: Double,
    val timestampMs: Long = System.currentTimeMillis(),
    val details: String = "",
    val description: String = details,
    val rawJson: String? = null,
)
