/*
 * Result of a license check or activation, with server expiry and key.
 */
package license

data class LicenseState(
    val status: LicenseStatus,
    val message: String,
    val expiresAt: String = "",
    val licenseKey: String = ""
)
