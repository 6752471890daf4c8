/*
 * Holds the outcome of one evidence export, successful or failed.
 */
package app.evidence

data class ExportResult(
    val success: Boolean,
    val filePath: String? = null,
    val eventCount: Int = 0,
    val error: String? = null
)
