/*
 * Exports evidence into a PrireTor folder under public Downloads on the IO dispatcher, then hands
 * the resulting file to ExportResultCoroutine on the main thread. It returns at once, without
 * exporting, if the fragment has no context.
 */
package app.ui

import android.os.Environment
import app.evidence.EvidenceExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun ExportEventsCoroutine(fragment: DetectionFragment) {
    val ctx = fragment.context ?: return
    val exportDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PrireTor")
    // Epoch zero up to now gives the widest time window.
    val since = 0L
    val until = System.currentTimeMillis()

    val exportFile = withContext(Dispatchers.IO) {
        EvidenceExporter(ctx, since, until, exportDir).export()
    }
    // ExportResultCoroutine is a compiled suspend lambda (Java): it is the withContext block itself.
    @Suppress("UNCHECKED_CAST")
    withContext(Dispatchers.Main, ExportResultCoroutine(fragment, exportFile, ctx, null) as suspend CoroutineScope.() -> Any?)
}
