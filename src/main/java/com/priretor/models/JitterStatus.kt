package com.priretor.models

/**
 * Jitter analysis status snapshot.
 */
data class JitterStatus(
    val meanMs: Double = 0.0,
    val stdDev: Double = 0.0,
    val skewness: Double = 0.0,
    val kurtosis: Double = 0.0,
    val isAnomalous: Boolean = false,
    val sampleCount: Int = 0
)
