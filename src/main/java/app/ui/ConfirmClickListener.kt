/*
 * Dialog button handler shared by two dialogs; which public constructor built it fixes the mode,
 * and data holds either the optimization status or the list of permissions to request.
 */
package app.ui

import android.content.DialogInterface
import android.widget.Toast
import app.diagnostics.OptimizationStatus
import com.priretor.ui.MainActivity

// Mode 0 opens the battery settings, any other mode requests the needed permissions
internal class ConfirmClickListener private constructor(
    private val mode: Int,
    private val activity: MainActivity,
    private val data: Any
) : DialogInterface.OnClickListener {

    constructor(activity: MainActivity, needed: ArrayList<String>) : this(1, activity, needed)

    /**
     * This form sets mode 0.
     */
    constructor(status: OptimizationStatus, activity: MainActivity) : this(0, activity, status)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                val status = data as OptimizationStatus
                // A null settings intent makes the button do nothing; a failed launch falls back
                // to a toast telling the user to look manually.
                status.settingsIntent?.let { intent ->
                    try { activity.startActivity(intent) }
                    catch (e: Exception) { Toast.makeText(activity, "Please find battery settings manually", Toast.LENGTH_LONG).show() }
                }
            }
            else -> {
                // The list constructor stores an ArrayList<String>, so this cast holds for every
                // mode other than 0.
                val perms = data as List<String>
                activity.permissionLauncher.launch(perms.toTypedArray())
            }
        }
    }
}
