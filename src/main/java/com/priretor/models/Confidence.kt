package com.priretor.models

/**
 * Confidence of an inferred event. The score is the quantized strength itself, unclamped, as the
 * callers document it (ReauthDetector: a 500 ms gap gives 0.75; 3 changes give 0.33, 9 give 1.0
 * and more than 9 exceed 1.0); patternStrength and recencyFactor do not change it.
 */
object Confidence {
    @Suppress("UNUSED_PARAMETER")
    fun calculate(quantizedStrength: Double, patternStrength: Double, recencyFactor: Double): Double =
        quantizedStrength
}
