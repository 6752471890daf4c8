/*
 * One named check: whether it passed, plus a detail string.
 */
package app.diagnostics

data class TrustCheck(
    val name: String,
    val passed: Boolean,
    val detail: String
)
