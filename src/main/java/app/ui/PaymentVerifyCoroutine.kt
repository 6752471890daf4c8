/*
 * Verifies a payment from the license screen and, on success, activates the returned key and opens
 * the main screen. Both network calls run on the IO dispatcher, and view updates happen after each
 * withContext returns to the caller's context. Every path except a successful activation ends by
 * re-enabling the verify button and restoring its label, so the screen is ready for another try.
 */
package app.ui

import android.content.Intent
import android.widget.Toast
import com.priretor.R
import com.priretor.ui.LicenseActivity
import com.priretor.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import license.LicenseManager
import license.LicenseStatus
import license.activateLicense

internal suspend fun LicenseActivity.verifyPayment() {
    // Any exception, including one from activation, ends up as a "Connection error" message
    // followed by the button reset.
    try {
        val json = withContext(Dispatchers.IO) { LicenseManager.getPaymentStatus(this@verifyPayment) }
        // Only "success" and "pending" are recognized; a null response or any other status shows
        // "Payment not found".
        if (json != null && json.optString("status") == "success") {
            val key = json.optString("license_key", "")
            binding.statusText.setTextColor(getColor(R.color.detection_normal))
            binding.statusText.text = "✓ Payment verified! License: $key"
            // With an empty key the success text stays but nothing is activated, and the button is
            // re-enabled.
            if (key.isNotEmpty()) {
                binding.licenseKeyInput.setText(key)
                val validation = withContext(Dispatchers.IO) {
                    LicenseManager.activateLicense(this@verifyPayment, key)
                }
                // A result other than VALID falls through without a message of its own, leaving
                // the success text and re-enabling the button.
                if (validation.status == LicenseStatus.VALID) {
                    Toast.makeText(this@verifyPayment, "License activated!", Toast.LENGTH_SHORT).show()
                    // Pauses 1.5 s so the toast is seen before the screen closes; the return skips
                    // the button reset.
                    delay(1500)
                    startActivity(Intent(this@verifyPayment, MainActivity::class.java))
                    finish()
                    return
                }
            }
        } else if (json != null && json.optString("status") == "pending") {
            binding.statusText.setTextColor(getColor(R.color.detection_warning))
            binding.statusText.text = "No payment detected yet. Send USDT and try again in a few minutes."
        } else {
            binding.statusText.setTextColor(getColor(R.color.detection_critical))
            binding.statusText.text = "Payment not found. Please try again."
        }
    } catch (e: Exception) {
        binding.statusText.setTextColor(getColor(R.color.detection_critical))
        binding.statusText.text = "Connection error: ${e.message}"
    }
    binding.verifyButton.isEnabled = true
    binding.verifyButton.text = "I HAVE PAID — VERIFY"
}
