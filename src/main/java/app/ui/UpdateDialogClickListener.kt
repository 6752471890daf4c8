/*
 * Handles a button of the update dialog for one UpdateInfo: the download mode hands its URL to
 * whatever activity views it, and the other mode records its version code as dismissed in private
 * preferences.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.diagnostics.UpdateInfo
import com.priretor.ui.MainActivity

// Mode 0 opens the download URL, any other mode dismisses this version
internal class UpdateDialogClickListener(
    private val activity: MainActivity,
    private val data: UpdateInfo,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                val url = data.downloadUrl
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // NEW_TASK lets the viewer start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // A failed launch is only logged; the user gets no feedback.
                    Log.e("UpdateChecker", "Failed to open download URL: ${e.message}")
                }
            }
            else -> {
                // Writes asynchronously and replaces any earlier value, so only the most recently
                // dismissed version code is kept.
                activity.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
                    .edit().putInt("dismissed_version", data.versionCode).apply()
            }
        }
    }
}
