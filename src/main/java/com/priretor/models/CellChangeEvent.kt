package com.priretor.models

/**
 * One recorded change of serving cell (table cell_events). [fromCellKey] is null for the first
 * cell seen; [wasKnown] says whether the new cell was already known.
 */
data class CellChangeEvent(
    val id: Long = 0,
    val timestampMs: Long,
    val fromCellKey: String?,
    val toCellKey: String,
    val toCellType: String,
    val toMcc: Int,
    val toMnc: Int,
    val toCellId: Long,
    val toAreaCode: Int,
    val toPci: Int,
    val toRsrp: Int,
    val toRsrq: Int,
    val wasKnown: Boolean,
    val timeSinceLastChangeMs: Long,
)
