/*
 * Runs one task chosen by kind against a target object: UI refreshes, back-callback dispatch,
 * emoji font loading, process lifecycle events, side sheet settling and a risk check on a
 * dashboard fragment. Most branches are one-shot calls. Kinds 11 and 12 loop, reading a device
 * file or a process's output until the target's running or reading flag clears, so they block
 * whichever thread runs them. All state lives on the target, and each branch reads and updates its
 * flags.
 */
package app.tasks2

import sidesheet.StateSettlingTracker
import emoji.FontRequestMetadataLoader
import emoji.MetadataRepo
import dropdown.DropdownHelper
import dropdown.ExposedDropdownMenu
import emoji.MetadataListReader
import baseband.BasebandBridge
import app.ui.DashboardFragment
import app.diagnostics.RiskTier
import app.tasks.TaskRunner
import modem.RadioLogMonitor
import backpress.BackDispatcher
import backpress.BackCallback
import com.priretor.utils.TrustTierManager
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.graphics.TypefaceCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.Lifecycle
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.RadialLayout
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

/** Runs one of several tasks on [target]; [kind] selects which one. */
class TaskDispatcher(val kind: Int, val target: Any?) : Runnable {
    /**
     * Each kind casts target to the one type its branch expects, so a mismatched target throws
     * ClassCastException. Kinds not listed fall to the DashboardFragment branch.
     */
    override fun run() {
        when (kind) {
            0 -> (target as CarouselLayoutManager).refreshKeylineState()
            1 -> {
                val view = target as View
                // The input method manager is looked up by its service name string, and the
                // keyboard is requested with flags 0.
                val imm = view.context.getSystemService("input_method") as InputMethodManager
                imm.showSoftInput(view, 0)
            }
            10 -> (target as RadialLayout).updateLayoutParams()
            8 -> {
                val callback = target as BackCallback
                // The pending action is cleared after it runs, so running this task again does
                // nothing until a new action is stored.
                val pending = callback.pending
                if (pending != null) { pending.run(); callback.pending = null }
            }
            9 -> BackDispatcher.dispatch(target as BackDispatcher)
            3 -> {
                val loader = target as FontRequestMetadataLoader
                // If no callback is registered, checked under the loader's lock, the load is
                // skipped without calling finish.
                synchronized(loader.lock) { if (loader.callback == null) return }
                try {
                    val font = loader.fetch()
                    if (font.resultCode == 2) synchronized(loader.lock) {}
                    // Any nonzero result code becomes an exception, which the catch below reports
                    // through onFailed.
                    if (font.resultCode != 0) throw RuntimeException("fetchFonts result is not OK. (${font.resultCode})")
                    val repo = try {
                        // The two trace sections are nested, and each finally ends one, so they
                        // stay balanced even when typeface creation or metadata parsing throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = TypefaceCompat.createFromFontInfo(loader.context, null, arrayOf(font), 0)
                        val buffer = TypefaceCompatUtil.mmap(loader.context, null, font.uri)
                        if (buffer == null || typeface == null) throw RuntimeException("Unable to open file.")
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            MetadataRepo(typeface, MetadataListReader.read(buffer))
                        } finally { Trace.endSection() }
                    } finally { Trace.endSection() }
                    // The callback is read again under the lock because it may have changed since
                    // the first check; finish runs after success and after failure alike.
                    synchronized(loader.lock) { loader.callback?.onLoaded(repo) }
                    loader.finish()
                } catch (t: Throwable) {
                    synchronized(loader.lock) { loader.callback?.onFailed(t) }
                    loader.finish()
                }
            }
            7 -> {
                val owner = target as ProcessLifecycleOwner
                // ON_PAUSE is sent only when no activity is resumed, and pauseSent records it for
                // the stop check that follows.
                if (owner.resumedCounter == 0) { owner.pauseSent = true; owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE) }
                // ON_STOP is sent only when no activity is started and a pause has been sent.
                if (owner.startedCounter == 0 && owner.pauseSent) { owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); owner.stopSent = true }
            }
            11 -> {
                val bridge = target as BasebandBridge
                // Records are a fixed 152 bytes; the outer loop reopens the device after each
                // failure for as long as running stays true.
                val buffer = ByteArray(152)
                var retries = 0
                while (bridge.running) {
                    try {
                        FileInputStream("/dev/ccci_ipc_imsi_guard").use { stream ->
                            Log.i("ImsiGuardBridge","Connected to baseband CCCI device"); retries = 0
                            while (bridge.running) {
                                val read = stream.read(buffer)
                                // A short read is skipped, and a negative result ends the inner
                                // loop so that the outer loop reopens the stream.
                                if (read < 152) { if (read<0) break; continue }
                                val packet = BasebandBridge.parse(buffer) ?: continue
                                // Parsed packets whose magic or version differ from the expected
                                // values are dropped without counting.
                                if (packet.magic!=1229411908 || packet.version!=1) continue
                                bridge.messageCount++; bridge.rawFlow.tryEmit(packet)
                                bridge.toAnomaly(packet)?.let { event -> bridge.anomalyFlow.tryEmit(event)
                                    Log.w("ImsiGuardBridge","[BASEBAND] ${event.type.label} confidence=${event.confidence} sim=${packet.sim} seq=${packet.seq}") }
                            }
                        }
                    } catch (e: IOException) {
                        // Device missing or stream failed: back off exponentially, give up after 10 attempts
                        if (++retries > 10) { Log.e("ImsiGuardBridge","Max retries. Baseband bridge going inactive."); bridge.active=false; bridge.running=false; return }
                        // The wait doubles with each retry up to a 30 second cap: retry 1 waits 1
                        // s, retry 5 waits 16 s, and retry 6 would be 32 s, so it waits 30 s. An
                        // interrupt ends the task.
                        try { Thread.sleep(minOf((1L shl (retries - 1))*1000L, 30_000L)) } catch (e: InterruptedException) { return }
                    }
                }
            }
            // The end icon follows the popup's current visibility, and lastShowing stores it for
            // later comparisons.
            5 -> { val menu = target as ExposedDropdownMenu; val showing = menu.autoCompleteTextView.isPopupShowing; menu.setEndIconChecked(showing); menu.lastShowing = showing }
            4 -> (target as DropdownHelper).update(true)
            12 -> {
                val monitor = target as RadioLogMonitor
                // A null process throws, and that is caught like any stream error; running is set
                // to false whichever way the read ends.
                try { val input=monitor.process!!.inputStream; val reader=BufferedReader(InputStreamReader(input)); var line=reader.readLine()
                    // A line that fails to parse is logged and skipped, and reading stops at end
                    // of stream or once reading is cleared.
                    while(monitor.reading&&line!=null){try{monitor.handleLine(line)}catch(e:Exception){Log.d("RadioLogMonitor","parse error (ignored): ${e.message}")};line=reader.readLine()}
                } catch(e:Exception){ if(monitor.reading)Log.w("RadioLogMonitor","radio stream ended: ${e.message}") }; monitor.running=false
            }
            2 -> {
                val tracker = target as StateSettlingTracker
                // The tracker is marked inactive before deciding whether to go on settling.
                tracker.active = false
                val behavior = tracker.sheet as SideSheetBehavior<View>
                val dragHelper = behavior.viewDragHelper
                // While the drag helper is still settling, the tracker continues toward its
                // target; otherwise, if the behavior's state is 2, targetState is committed.
                if (dragHelper == null || !dragHelper.continueSettling(true)) { if (behavior.state==2) behavior.setStateInternal(tracker.targetState) } else tracker.continueSettlingToState(tracker.targetState)
            }
            // The layout must have an edit text; a null one throws.
            6 -> (target as TextInputLayout).editText!!.requestLayout()
            else -> {
                val fragment = target as DashboardFragment
                val context = fragment.context
                if (context != null) {
                    // A fragment without a context is skipped, and only a TIER_3 assessment posts
                    // a TaskRunner of kind 7 to the fragment's handler.
                    val assessment = TrustTierManager.assess(context)
                    if (assessment.tier == RiskTier.TIER_3) {
                        fragment.handler.post(TaskRunner(7, fragment, assessment))
                    }
                }
            }
        }
    }
}
