@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER") // room's TransactionExecutor is internal

package app.tasks

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.room.TransactionExecutor
import app.diagnostics.TrustAssessment
import app.diagnostics.UpdateInfo
import modem.RadioLogMonitor
import modem.TraceMonitor
import app.ui.DashboardFragment
import app.ui.UpdateDialogClickListener
import com.priretor.ui.MainActivity
import dispatch.Dispatcher
import dispatch.DispatcherObserver
import dispatch.DispatcherOwner
import profile.DelayedInstallTask
import java.io.File
import java.io.RandomAccessFile
import java.util.Random

/** Runnable that runs one of several small tasks, chosen by [kind]. */
class TaskRunner(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val arg: Any?) : Runnable {
    override fun run() {
        // kind selects how target and arg are cast. Any value other than 0 to 7 shows the update
        // dialog, and a target or arg of the wrong type throws ClassCastException.
        when (kind) {
            // Hand a loaded typeface to its applier
            0 -> (target as ResourcesCompat.FontCallback).onFontRetrieved(arg as Typeface)

            // Run the command, always calling back the executor afterwards
            1 -> {
                val command = target as Runnable
                val executor = arg as TransactionExecutor
                // scheduleNext() runs even when the command throws; the exception then still leaves run()
                // after scheduleNext() returns.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }

            // Register an observer for the dispatcher with its owner
            2 -> {
                val owner = target as DispatcherOwner
                val dispatcher = arg as Dispatcher
                // The observer is built from both the dispatcher and the owner, then kept in the
                // owner's observers.
                val observer = DispatcherObserver(dispatcher, owner)
                owner.observers.add(observer)
            }

            // Post the delayed profile task on the main looper
            3 -> {
                val profileInstallerInitializer = target as ProfileInstallerInitializer?
                profileInstallerInitializer!!.javaClass
                val handler = Handler.createAsync(Looper.getMainLooper())
                val context = arg as Context
                val random: Random = Random()
                // The delay is 5000 ms plus 0 to 999 ms, so 5000 to 5999 ms. The coerce keeps the
                // bound passed to nextInt positive.
                val bound = 1000.coerceAtLeast(1)
                handler.postDelayed(
                    DelayedInstallTask(context, 0),
                    ((5000 + random.nextInt(bound)).toLong())
                )
            }

            // Run the command, always calling back the executor afterwards
            4 -> {
                // This is the same as kind 1 with target and arg swapped: arg is the command and
                // target is the TransactionExecutor.
                val command = arg as Runnable
                val executor = target as TransactionExecutor
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }

            // Tail the trace file, polling every 400 ms
            5 -> {
                val monitor = target as TraceMonitor
                var current = arg as File
                var raf: RandomAccessFile? = null
                var error: Exception? = null
                try {
                    try {
                        raf = RandomAccessFile(current, "r")
                        raf!!.seek(raf!!.length()) // start at current EOF (live tail)
                        var carry = ByteArray(0)
                        val chunk = ByteArray(64 * 1024)
                        loop@ while (true) {
                            if (!monitor.started) break@loop // normal stop
                            // Rotation follow: if a newer trace file appeared, switch to it.
                            val latest = TraceMonitor.findLatestLog()
                            // This check runs on every pass, so a newer file is picked up after at
                            // most one read or one 400 ms wait.
                            if (latest != null && latest.absolutePath != current.absolutePath) {
                                Log.i("MuxTraceMonitor", "trace rotated \u2192 ${latest.name}")
                                try { raf!!.close() } catch (ignored: Exception) {}
                                monitor.pendingSource = latest.absolutePath
                                raf = RandomAccessFile(latest, "r")
                                // The new file is read from offset 0, so data written before the
                                // switch is scanned too, unlike the first open, which starts at
                                // EOF.
                                raf!!.seek(0L) // read the new file from its start
                                current = latest
                            }
                            val n = raf!!.read(chunk)
                            if (n < 0) {
                                // No new data — wait, and handle truncation/rotation
                                Thread.sleep(400)
                                // The file shrank below the read position, so reading restarts
                                // from its start.
                                if (raf!!.length() < raf!!.filePointer) raf!!.seek(0L)
                                continue
                            }
                            if (n == 0) { Thread.sleep(400); continue }
                            // The leftover tail of the previous scan is put in front so a record
                            // split across two reads is still found. One scan covers at most 4096
                            // + 65536 = 69632 bytes.
                            val buf = carry + chunk.copyOf(n)
                            val result = monitor.scanBuffer(buf)
                            // The second value of the scan result is the remainder carried into
                            // the next pass.
                            carry = result.second
                            // Keep at most the last 4096 bytes for the next scan
                            if (carry.size > 4096) {
                                carry = carry.copyOfRange(carry.size - 4096, carry.size)
                            }
                        }
                    } catch (e: Exception) {
                        error = e
                    }
                    // An exception is logged only while started is still true; one raised after a
                    // stop is dropped silently.
                    if (error != null && monitor.started) Log.w("MuxTraceMonitor", "trace tail ended: ${error?.message}")
                } finally {
                    try { raf?.close() } catch (ignored: Exception) {}
                }
                // This is reached after any Exception as well, including a failed open.
                monitor.running = false
            }

            // Tail the feed file line by line
            6 -> {
                val monitor = target as RadioLogMonitor
                val file = arg as File
                var error: Exception? = null
                var raf: RandomAccessFile? = null
                try {
                    raf = RandomAccessFile(file, "r")
                    raf.seek(raf.length()) // seek to end (live tail)
                    val lineBuf = StringBuilder()

                    while (monitor.reading) {
                        // Bytes are read one at a time and each byte becomes one char, so only
                        // single-byte text comes through as written.
                        val b = raf.read() // returns -1 at EOF
                        when {
                            b == -1 -> {
                                // A partial line is passed on once no more data is available, so a
                                // last line without a newline is not held back. Exceptions here
                                // are dropped without a log, unlike the newline case.
                                if (lineBuf.length > 0) {
                                    try { monitor.handleLine(lineBuf.toString()) } catch (ignored: Exception) {}
                                    lineBuf.setLength(0)
                                }
                                Thread.sleep(250)
                                if (raf.length() < raf.filePointer) raf.seek(0) // truncated
                            }
                            b == 10 -> { // newline → process line
                                try {
                                    monitor.handleLine(lineBuf.toString())
                                } catch (e: Exception) {
                                    Log.d("RadioLogMonitor", "parse error (ignored): ${e.message}")
                                }
                                lineBuf.setLength(0)
                            }
                            else -> lineBuf.append(b.toChar())
                        }
                    }
                } catch (e: Exception) {
                    error = e
                } finally {
                    try { raf?.close() } catch (ignored: Exception) {}
                }
                if (error != null && monitor.reading) Log.w("RadioLogMonitor", "feed tail ended: ${error?.message}")
                // This is set whether the loop stopped normally or through an exception.
                monitor.running = false
            }

            // Show the compromised device banner
            7 -> {
                val fragment = target as DashboardFragment?
                val assessment = arg as TrustAssessment
                // A null fragment throws here. A null binding shows nothing.
                val binding = fragment!!.binding
                if (binding != null) {
                    binding.bannerView.visibility = View.VISIBLE
                    // Only the first warning is shown, with fixed text when the list is empty.
                    val warning = assessment.warnings.firstOrNull() ?: "Detection results may be unreliable"
                    binding.bannerText.text = "\u26d4 DEVICE COMPROMISED \u2014 $warning"
                }
            }

            // Show the update dialog
            else -> {
                val activity = target as MainActivity?
                val alertBuilder = AlertDialog.Builder(activity!!)
                val info = arg as UpdateInfo
                alertBuilder.setTitle("Update Available \u2014 v" + info.versionName)
                val changelog = info.changelog
                // An empty changelog falls back to a fixed message.
                alertBuilder.setMessage(changelog.ifEmpty { "A new version of IMSI Detector is available." })
                // Both buttons use the same listener type, differing only in the last argument: 0
                // for Download and 1 for Later.
                alertBuilder.setPositiveButton("Download", UpdateDialogClickListener(activity, info, 0))
                alertBuilder.setNegativeButton("Later", UpdateDialogClickListener(activity, info, 1))
                alertBuilder.setCancelable(true)
                alertBuilder.create().show()
            }
        }
    }
}
