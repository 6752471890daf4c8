/*
 * Dialog button handler that confirms with a long toast that cell monitoring is off, then
 * continues to the activity's battery optimization check.
 */
package app.ui

import android.content.DialogInterface
import android.widget.Toast
import com.priretor.ui.MainActivity

internal class CellMonitoringDisableListener(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Toast.makeText(activity, "Cell monitoring disabled — jitter analysis active", Toast.LENGTH_LONG).show()
        activity.checkBatteryOptimization()
    }
}
