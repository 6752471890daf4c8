package com.priretor.models

/**
 * Current detection state snapshot.
 */
data class DetectionSnapshot(
    val threatLevel: ThreatLevel = ThreatLevel.NORMAL,
    val confidence: Int = 0,
    val activeAnomalies: List<AnomalyEvent> = emptyList(),
    val lastCellInfo: CellSnapshot? = null,
    val jitterStatus: JitterStatus = JitterStatus(),
    val silentSmsCount: Int = 0,
    val timestampMs: Long = System.currentTimeMillis()
)
