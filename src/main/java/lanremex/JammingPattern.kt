/*
 * Immutable record of one outage: signal and cell before, duration, and cell after.
 */
package lanremex

data class JammingPattern(
    val timestampMs: Long,
    val preOutageRsrp: Int,
    val preOutageCellKey: String?,
    val outageDurationMs: Long,
    val postOutageCellKey: String?,
    val towerChanged: Boolean = true  // always true
)
