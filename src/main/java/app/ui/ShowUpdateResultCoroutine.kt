/*
 * Reports an update check result to the user: when an update exists it shows the new version and
 * opens the download URL in a new task, otherwise it says the app is current. Nothing happens if
 * the fragment has lost its context.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import app.diagnostics.UpdateInfo

suspend fun ShowUpdateResultCoroutine(fragment: DetectionFragment, result: UpdateInfo) {
    val ctx = fragment.context ?: return
    if (result.available) {
        Toast.makeText(ctx, "Update available: v${result.versionName}", Toast.LENGTH_LONG).show()
        // Open download URL
        val url = result.downloadUrl
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Log.e("UpdateChecker", "Failed to open download URL: ${e.message}")
        }
    } else {
        Toast.makeText(ctx, "You're on the latest version (2.5.0)", Toast.LENGTH_SHORT).show()
    }
}
