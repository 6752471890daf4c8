package app.diagnostics

/**
 * Result of an update check.
 */
data class UpdateInfo(
    val available: Boolean,
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val changelog: String = "",
    val error: String? = null
)
