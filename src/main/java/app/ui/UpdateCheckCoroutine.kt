/*
 * Runs the non-forced update check on the IO dispatcher and, only when an update is available,
 * shows the update dialog on the activity's UI thread.
 */
package app.ui

import app.diagnostics.UpdateChecker
import com.priretor.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.checkForUpdate() {
    val update = withContext(Dispatchers.IO) { UpdateChecker(force = false, this@checkForUpdate).check() }
    if (update.available) {
        runOnUiThread { showUpdateDialog(update) }
    }
}
