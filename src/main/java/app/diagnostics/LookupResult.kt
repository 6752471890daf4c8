/*
 * Location lookup outcome; the source-only constructor builds a miss without coordinates.
 */
package app.diagnostics

data class LookupResult(
    val found: Boolean,
    val lat: Double?,
    val lon: Double?,
    val source: String
) {
    constructor(source: String) : this(false, null, null, source)
}
