/*
 * Carries battery optimization state, OEM name, an optional warning and optional settings Intent.
 */
package app.diagnostics

import android.content.Intent

data class OptimizationStatus(
    val isIgnoringBatteryOptimization: Boolean,
    val oemName: String,
    val hasKnownKiller: Boolean,
    val warningMessage: String?,
    val settingsIntent: Intent?
)
