/*
 * Validation outcome with a validity flag, country, optional carrier and reason.
 */
package app.diagnostics

data class ValidationResult(
    val isValid: Boolean,
    val country: String,
    val carrier: String?,
    val reason: String
)
