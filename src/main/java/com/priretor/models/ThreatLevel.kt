/*
 * Maps an integer confidence score to a threat level, with fromConfidence using the same cut-offs
 * as minConfidence, so 85 gives SUSPICIOUS and 39 NORMAL.
 */
package com.priretor.models

enum class ThreatLevel(val label: String, val minConfidence: Int) {
    NORMAL("Normal", 0),
    ELEVATED("Elevated", 40),
    SUSPICIOUS("Suspicious", 70),
    CRITICAL("Critical", 99);

    companion object {
        fun fromConfidence(confidence: Int): ThreatLevel = when {
            confidence >= 99 -> CRITICAL
            confidence >= 70 -> SUSPICIOUS
            confidence >= 40 -> ELEVATED
            else -> NORMAL
        }
    }
}
