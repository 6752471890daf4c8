/*
 * Formats a trust check as one line: a tick or cross, then its name and detail.
 */
package app.ui

import app.diagnostics.TrustCheck

object CheckLineFormatter : (TrustCheck) -> String {
    override fun invoke(check: TrustCheck): String {
        val icon = if (check.passed) "✓" else "✗"
        return "$icon ${check.name}: ${check.detail}"
    }
}
