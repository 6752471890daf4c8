/*
 * Runs the update check on the IO dispatcher, then shows its result on the main thread;
 * requireContext throws if the fragment is detached.
 */
package app.ui

import app.diagnostics.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CheckUpdateCoroutine(fragment: DetectionFragment) {
    val ctx = fragment.requireContext()
    val result = withContext(Dispatchers.IO) {
        UpdateChecker(true, ctx).check()
    }
    withContext(Dispatchers.Main) {
        ShowUpdateResultCoroutine(fragment, result)
    }
}
