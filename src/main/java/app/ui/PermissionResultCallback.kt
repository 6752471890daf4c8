/*
 * Permission request callback that warns with a toast if any permission came back denied, then
 * always continues to the battery optimization check, granted or not.
 */
package app.ui

import android.widget.Toast
import com.priretor.ui.MainActivity
import androidx.activity.result.ActivityResultCallback

internal class PermissionResultCallback(private val activity: MainActivity) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(data: Map<String, Boolean>) {
        val denied = data.filter { !it.value }.keys.toList()
        if (denied.isNotEmpty()) {
            Toast.makeText(activity, "Some permissions denied — detection may be limited", Toast.LENGTH_LONG).show()
        }
        activity.checkBatteryOptimization()
    }
}
