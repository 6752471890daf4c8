/*
 * Drives the license screen's four button actions, with the branch picked by the action integer
 * given at construction: 0 activates a typed key, 1 shows or hides the USDT payment panel, 2
 * copies the deposit address, and any other value asks the server whether a payment has arrived.
 * Blocking license and HTTP work runs on Dispatchers.IO inside the activity's lifecycleScope, and
 * the UI is updated after withContext returns to the caller's dispatcher. The actions share state
 * through activity.licenseKey: action 1 stores the deposit wallet there, and the copy and check
 * actions read it. Copy and check therefore only do useful work after the payment panel has
 * loaded. Both successful activation paths open MainActivity and finish this activity.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.priretor.ui.LicenseActivity
import com.priretor.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import license.LicenseManager
import license.activateLicense
import license.LicenseStatus
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import zalbedor.ZalbeDor

/**
 * The action value is fixed for the life of the instance, and every value other than 0, 1 or 2
 * falls into the payment-check branch.
 */
class LicenseClickListener(private val activity: LicenseActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> { // Activate
                // The input is trimmed and uppercased, so " abc-12 " is sent as "ABC-12". A blank
                // field stops here with a prompt and makes no call.
                val key = activity.binding.licenseKeyInput.text.toString().trim().uppercase()
                if (key.isEmpty()) {
                    activity.binding.statusText.text = "Please enter a license key"
                    return
                }
                // The button is disabled before the coroutine starts, so a second tap cannot start
                // another activation while one is pending.
                activity.binding.activateButton.isEnabled = false
                activity.binding.activateButton.text = "VERIFYING…"
                activity.binding.statusText.text = ""

                activity.lifecycleScope.launch {
                    val result = withContext(Dispatchers.IO) {
                        LicenseManager.activateLicense(activity, key)
                    }
                    // The button is restored for every result before the status is checked, so the
                    // user can always retry after a failure.
                    activity.binding.activateButton.isEnabled = true
                    activity.binding.activateButton.text = "ACTIVATE LICENSE"

                    // Only VALID moves on to the main screen. Every other status shows the message
                    // carried by the result.
                    when (result.status) {
                        LicenseStatus.VALID -> {
                            // success colour resource
                            activity.binding.statusText.setTextColor(activity.getColor(2131034912))
                            activity.binding.statusText.text = "✓ License activated"
                            Toast.makeText(activity, "License activated!", Toast.LENGTH_SHORT).show()
                            // Finishing right after starting MainActivity takes this screen off
                            // the back stack.
                            activity.startActivity(Intent(activity, MainActivity::class.java))
                            activity.finish()
                        }
                        else -> {
                            // error colour resource
                            activity.binding.statusText.setTextColor(activity.getColor(2131034906))
                            activity.binding.statusText.text = result.message
                        }
                    }
                }
            }
            1 -> { // Pay with USDT
                // The pay button toggles the panel. A tap while the panel is visible hides it and
                // sends no request.
                if (activity.binding.paymentLayout.visibility == View.VISIBLE) {
                    activity.binding.paymentLayout.visibility = View.GONE
                    return
                }
                activity.binding.payButton.isEnabled = false
                activity.binding.payButton.text = "LOADING…"

                activity.lifecycleScope.launch {
                    try {
                        val response = withContext(Dispatchers.IO) {
                            try {
                                val url = URL("${ZalbeDor.baseUrl}/api/payment/init")
                                val json = JSONObject().apply {
                                    // ANDROID_ID can come back null, and in that case the literal
                                    // "unknown" is sent instead.
                                    put("device_id", Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown")
                                }
                                val conn = url.openConnection() as HttpsURLConnection
                                // Pinning is applied before the method is set and the output
                                // stream is opened, because opening the stream is what connects.
                                ZalbeDor.applyPinning(conn)
                                conn.requestMethod = "POST"
                                conn.doOutput = true
                                conn.setRequestProperty("Content-Type", "application/json")
                                conn.connectTimeout = 10000
                                conn.readTimeout = 10000
                                OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
                                // For any status outside 200..299, the error stream is read and
                                // then dropped, and null is returned. A 404 therefore looks the
                                // same as a network failure and leads to the "temporarily
                                // unavailable" message.
                                val code = conn.responseCode
                                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                                    .bufferedReader().use { it.readText() }
                                conn.disconnect()
                                if (code in 200..299) JSONObject(body) else null
                            } catch (_: Exception) { null }
                        }

                        // A response without "wallet" or "amount" throws JSONException. The outer
                        // catch turns that into the "Connection error" text.
                        if (response != null) {
                            val wallet = response.getString("wallet")
                            activity.licenseKey = wallet // Store wallet for later use
                            val amount = response.getString("amount")

                            activity.binding.walletText.text = wallet
                            activity.binding.amountText.text = "Amount: $amount USDT"

                            // Generate QR code
                            val bmp = try {
                                val writer = com.google.zxing.MultiFormatWriter()
                                // The wallet string is encoded into a 400 by 400 bit matrix, and
                                // the loops copy each cell into one pixel, which is 160,000
                                // setPixel calls on the UI thread. RGB_565 is enough because only
                                // black and white are used.
                                val matrix = writer.encode(wallet, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400)
                                val bitmap = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.RGB_565)
                                for (x in 0 until 400) {
                                    for (y in 0 until 400) {
                                        bitmap.setPixel(x, y, if (matrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                                    }
                                }
                                bitmap
                            } catch (_: Exception) { null }
                            // If encoding fails, the image view keeps whatever it showed before,
                            // but the panel is still made visible below.
                            if (bmp != null) {
                                activity.binding.qrImageView.setImageBitmap(bmp)
                            }

                            activity.binding.paymentLayout.visibility = View.VISIBLE
                        } else {
                            activity.binding.statusText.setTextColor(activity.getColor(2131034906))
                            activity.binding.statusText.text = "Payment system temporarily unavailable"
                        }
                    } catch (e: Exception) {
                        activity.binding.statusText.setTextColor(activity.getColor(2131034906))
                        activity.binding.statusText.text = "Connection error: ${e.message}"
                    }

                    // This reset runs after success, after a null response and after a caught
                    // exception alike.
                    activity.binding.payButton.isEnabled = true
                    activity.binding.payButton.text = "PAY WITH USDT (TRC-20)"
                }
            }
            2 -> { // Copy address
                // The copy does nothing until action 1 has stored a wallet in licenseKey.
                val wallet = activity.licenseKey ?: return
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("USDT Address", wallet))
                Toast.makeText(activity, "Address copied!", Toast.LENGTH_SHORT).show()
                activity.binding.copyButton.text = "✓ COPIED"
                // The label goes back after 2000 ms. A second tap within that time starts another
                // timer, so the earlier one can reset the label sooner than expected.
                activity.lifecycleScope.launch {
                    delay(2000)
                    activity.binding.copyButton.text = "COPY ADDRESS"
                }
            }
            else -> { // Check payment
                activity.binding.checkPaymentButton.isEnabled = false
                activity.binding.checkPaymentButton.text = "CHECKING…"
                activity.binding.paymentStatusText.text = "Checking blockchain for payment…"

                activity.lifecycleScope.launch {
                    // Unlike the payment-init request, this body is parsed whatever the status
                    // code, so a JSON error reply still reaches the status switch. Only
                    // exceptions, such as network failures or a body that is not JSON, give null.
                    val result = withContext(Dispatchers.IO) {
                        try {
                            val url = URL("${ZalbeDor.baseUrl}/api/payment/check")
                            val json = JSONObject().apply {
                                // The deposit address sent here is the wallet stored by the pay
                                // action, which ties the check to that payment session.
                                put("deposit_address", activity.licenseKey)
                                put("device_id", Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown")
                                // Manufacturer and model are joined with one space, for example
                                // "Acme X1", and the OS is sent as "Android" plus the release
                                // string.
                                put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
                                put("device_os", "Android " + Build.VERSION.RELEASE)
                            }
                            val conn = url.openConnection() as HttpsURLConnection
                            ZalbeDor.applyPinning(conn)
                            conn.requestMethod = "POST"
                            conn.doOutput = true
                            conn.setRequestProperty("Content-Type", "application/json")
                            conn.connectTimeout = 10000
                            conn.readTimeout = 10000
                            OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
                            val code = conn.responseCode
                            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                                .bufferedReader().use { it.readText() }
                            conn.disconnect()
                            JSONObject(body)
                        } catch (_: Exception) { null }
                    }

                    activity.binding.checkPaymentButton.isEnabled = true
                    activity.binding.checkPaymentButton.text = "✓ I HAVE PAID"

                    // A null result means the request itself failed, so the user is told to try
                    // again and no status is read.
                    if (result == null) {
                        activity.binding.paymentStatusText.setTextColor(activity.getColor(2131034906))
                        activity.binding.paymentStatusText.text = "Connection error. Try again."
                        return@launch
                    }

                    // "activated" goes to the main screen, and "waiting" shows the server's
                    // message in blue. Any other status shows the server's message, or "Unknown
                    // error" if it has none.
                    when (result.getString("status")) {
                        "activated" -> {
                            activity.binding.paymentStatusText.setTextColor(activity.getColor(2131034912))
                            activity.binding.paymentStatusText.text = "✓ Payment detected! License activated."

                            Toast.makeText(activity, "License activated!", Toast.LENGTH_SHORT).show()
                            activity.startActivity(Intent(activity, MainActivity::class.java))
                            activity.finish()
                        }
                        "waiting" -> {
                            activity.binding.paymentStatusText.setTextColor(activity.getColor(android.R.color.holo_blue_dark))
                            activity.binding.paymentStatusText.text = result.getString("message")
                        }
                        else -> {
                            activity.binding.paymentStatusText.setTextColor(activity.getColor(2131034906))
                            activity.binding.paymentStatusText.text = result.optString("message", "Unknown error")
                        }
                    }
                }
            }
        }
    }
}
