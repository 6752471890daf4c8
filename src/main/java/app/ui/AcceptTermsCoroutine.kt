/*
 * Checks the license on the IO dispatcher, then resumes in the caller's context to open
 * MainActivity when the status is VALID or LicenseActivity for any other status. It finishes the
 * disclaimer activity in both cases.
 */
package app.ui

import android.content.Intent
import com.priretor.ui.DisclaimerActivity
import com.priretor.ui.LicenseActivity
import com.priretor.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import license.LicenseManager
import license.LicenseStatus
import license.checkLicense

suspend fun acceptTerms(activity: DisclaimerActivity) {
    val licensing = withContext(Dispatchers.IO) {
        LicenseManager.checkLicense(activity)
    }
    when (licensing.status) {
        LicenseStatus.VALID -> {
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
        }
        else -> {
            activity.startActivity(Intent(activity, LicenseActivity::class.java))
            activity.finish()
        }
    }
}
