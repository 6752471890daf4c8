package modem

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * Persistent `su` shell. Reuses the same root process across calls to avoid
 * renegotiating privilege on every IO op.
 *
 * [execRooted] runs commands under a lock, since callers from multiple
 * coroutines would otherwise interleave commands on the same shell stdin.
 */
class RootShell {

    private var process: Process? = null
    private var writer: BufferedWriter? = null
    private var reader: BufferedReader? = null

    @Volatile
    var rootOpen: Boolean = false
        private set

    private val lock = Any()

    /**
     * Open the root shell. Returns true if `id` reports uid=0. Idempotent.
     * On failure rolls back any partial state so callers can safely retry.
     */
    @Synchronized
    fun open(): Boolean {
        if (rootOpen) return true
        return try {
            process = ProcessBuilder("su", "0", "sh")
                .redirectErrorStream(true)
                .start()
            writer = BufferedWriter(OutputStreamWriter(process!!.outputStream))
            reader = BufferedReader(InputStreamReader(process!!.inputStream))
            // This calls execUnlocked directly, because rootOpen is still false and execRooted
            // would call open() again.
            val uidLine = execUnlocked("id", 3_000)
            rootOpen = uidLine.contains("uid=0")
            if (rootOpen) Log.i(TAG, "Root shell open: ${uidLine.trim()}")
            else {
                Log.w(TAG, "su responded but not root: $uidLine")
                // Tear down a shell that is not uid 0, so a later open() starts from scratch.
                close()
            }
            rootOpen
        } catch (e: Exception) {
            Log.w(TAG, "No root available: ${e.message}")
            close()
            false
        }
    }

    fun close() {
        // Ask the shell to exit before destroying it. Each step swallows its own error so every
        // field still gets reset.
        try { writer?.write("exit\n"); writer?.flush() } catch (_: Exception) {}
        try { process?.destroy() } catch (_: Exception) {}
        process = null
        writer = null
        reader = null
        rootOpen = false
    }

    /**
     * Run [command] via the persistent root shell. Auto-opens if needed.
     * Returns an empty string on any failure — callers should treat empty as
     * "nothing to report" not "command produced no output".
     */
    fun execRooted(command: String, timeoutMs: Long): String {
        // Opening is serialised on the shell itself, so racing first callers start one su
        // process; the command exchange is serialised on lock.
        if (!rootOpen && !open()) return ""
        return synchronized(lock) { execUnlocked(command, timeoutMs) }
    }

    /**
     * Internal: append a sentinel after [command] and read until the sentinel
     * comes back or [timeoutMs] passes.
     */
    private fun execUnlocked(command: String, timeoutMs: Long): String {
        val w = writer ?: return ""
        val r = reader ?: return ""
        // nanoTime makes the marker differ per call, so output from an earlier command is unlikely
        // to end this read.
        val sentinel = "__ROOTSHELL_DONE_${System.nanoTime()}"
        return try {
            // ";" makes the echo run even when the command fails, so the sentinel still arrives.
            w.write("$command; echo $sentinel\n")
            w.flush()
            val sb = StringBuilder()
            var done = false
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                // Polling ready() avoids a readLine that would block past the deadline when no
                // output is pending.
                if (!r.ready()) {
                    Thread.sleep(20)
                    continue
                }
                val line = r.readLine() ?: break
                // Output without a final newline leaves the sentinel at the end of its last line.
                val trimmed = line.trimEnd()
                if (trimmed.endsWith(sentinel)) {
                    trimmed.removeSuffix(sentinel).let { if (it.isNotEmpty()) sb.append(it).append('\n') }
                    done = true
                    break
                }
                sb.append(line).append('\n')
                if (System.currentTimeMillis() > deadline) break
            }
            // A command still running would leave its output in the stream for the next one, so
            // the shell is closed and the next execRooted opens a fresh one.
            if (!done) close()
            sb.toString()
        } catch (e: Exception) {
            Log.w(TAG, "exec failed: ${e.message}")
            // Closing destroys the broken shell, and the next execRooted goes through open() again.
            close()
            ""
        }
    }

    companion object {
        private const val TAG = "RootShell"

        @Volatile
        var instance: RootShell? = null

        /** Process-wide shared instance. */
        fun get(): RootShell = instance ?: synchronized(this) {
            // Second check inside the lock, so two racing first callers end up with one instance.
            instance ?: RootShell().also { instance = it }
        }
    }
}
