package modem

import android.util.Log
import app.tasks.TaskRunner
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

/**
 * Scans modem trace data for printable text matching the rule table and
 * emits deduplicated anomaly events.
 */
class TraceMonitor {

    val events = MutableSharedFlow<AnomalyEvent>(extraBufferCapacity = 64)
    val publicEvents: MutableSharedFlow<AnomalyEvent> = events

    @Volatile var running = false
    @Volatile var status: String? = null
    @Volatile var started = false
    var worker: Thread? = null
    /** Path of the trace file being followed, updated when the trace rotates. */
    @Volatile var pendingSource: String? = null
    val lastEmitMs = HashMap<String, Long>()

    /** Whether modem traces can be read, and the trace conditions seen so far. */
    data class State(
        val available: Boolean = false,
        val status: String = "not started",
        val tracingPrivilegesDetected: Boolean = false,
        val l1InterceptDetected: Boolean = false,
        val exynosTraceEngineActive: Boolean = false,
    ) {
        /** Any of the trace conditions that mark the sampling window as compromised. */
        val compromised: Boolean get() = tracingPrivilegesDetected || l1InterceptDetected || exynosTraceEngineActive
    }
    val stateFlow = MutableStateFlow(State())

    /**
     * Follows the newest modem trace file on a worker thread (TaskRunner kind 5). Without a readable trace the monitor
     * reports itself unavailable and stays idle.
     */
    fun start() {
        if (started) return
        started = true
        val file = findLatestLog()
        if (file == null || !file.canRead()) {
            status = "unavailable: no modem trace"
            stateFlow.value = State(status = status!!)
            Log.i("MuxTraceMonitor", "Modem trace unavailable — trace checks disabled")
            return
        }
        running = true
        status = "reading ${file.name}"
        pendingSource = file.absolutePath
        stateFlow.value = State(available = true, status = status!!)
        worker = Thread(TaskRunner(5, this, file), "MuxTraceMonitor").also { it.start() }
    }

    /**
     * Runs the rules over every run of at least 6 printable ASCII bytes.
     * Returns the consumed byte count and the unfinished trailing run.
     */
    fun scanBuffer(buf: ByteArray): Pair<Int, ByteArray> {
        var runStart = -1
        for (i in buf.indices) {
            // Printable ASCII only. Bytes are signed, so 0x80 and above are negative and never
            // count.
            val printable = buf[i] in 0x20..0x7E
            if (printable && runStart < 0) runStart = i
            if (runStart < 0) continue
            // Only a non-printable byte closes a run; a run still open at the buffer's end is the
            // leftover carried into the next read.
            if (printable) continue
            // The end is exclusive, so the terminating non-printable byte is not kept.
            val end = i
            // Runs shorter than 6 bytes are ignored. For example, "abcde\0" emits nothing and
            // "abcdef\0" is scanned.
            if (end - runStart >= 6 && (runStart + (end - runStart)) <= buf.size) {
                val seg = String(buf, runStart, end - runStart, charset)
                emitMatches(seg)
            }
            runStart = -1
        }
        val leftover = if (runStart >= 0) buf.copyOfRange(runStart, buf.size) else byteArrayOf()
        return Pair(buf.size - leftover.size, leftover)
    }

    private fun emitMatches(segment: String) {
        // Rule needles are all lowercase and are tested against this lowered copy.
        val lower = segment.lowercase()

        // MSG_ID_* labels naming an identity or reject message.
        if (lower.contains("msg_id_", false)) {
            // The pattern is uppercase and runs on the original text, so a lowercase "msg_id_"
            // passes the gate but finds nothing. Only the first label in the segment is used.
            Regex("MSG_ID_[A-Z0-9_]+").find(segment)?.let { m ->
                val msgId = m.value.lowercase()
                // Identity is tested first, so a label containing both "identity" and "rej" counts
                // only as identity.
                if (msgId.contains("identity")) {
                    emit(
                        key = "msgid_identity",
                        type = AnomalyType.NAS_IDENTITY_REQUEST,
                        score = 0.9,
                        msg = "modem processed ${m.value}",
                        ctx = m.value
                    )
                }
                else if (msgId.contains("rej")) {
                    emit(
                        key = "msgid_rej",
                        type = AnomalyType.NAS_REJECT,
                        score = 0.7,
                        msg = "modem processed ${m.value}",
                        ctx = m.value
                    )
                }
            }
        }

        // Every matching rule emits, so one segment can yield several events, each deduplicated
        // under its own needle.
        for (r in RULES) {
            if (!lower.contains(r.needle, false)) continue
            // An empty requiresAll never blocks a rule.
            if (r.requiresAll.any { !lower.contains(it, false) }) continue
            emit(
                key = r.needle,
                type = r.type,
                score = r.conf,
                msg = r.note,
                ctx = segment.take(160)
            )
        }
    }

    fun emit(
        key: String,
        type: AnomalyType,
        score: Double,
        msg: String,
        ctx: String
    ) {
        val now = System.currentTimeMillis()
        // A key never seen before defaults to 0, so its first hit always passes.
        val last = lastEmitMs[key] ?: 0L
        // Per key, a hit at 100 000 ms blocks repeats until 130 000 ms. Suppressed hits do not
        // move the window.
        if (now - last < DEDUP_MS) return
        lastEmitMs[key] = now

        Log.w("MuxTraceMonitor", "📡 ${type.name}: $msg")
        // With no subscriber the event is not kept, since there is no replay. When the 64-slot
        // buffer is full the event is dropped. The dedup stamp is already set in both cases.
        events.tryEmit(
            AnomalyEvent(
                type = type,
                confidence = score,
                description = "[TRACE] $msg",
                rawJson = """{"source":"muxz","match":"${key.take(40)}","ctx":"${ctx.replace("\"", "'").take(140).replace("\\", "\\\\")}"}"""
            )
        )
    }

    companion object {
        private const val MDLOG_DIR  = "/data/mdlog/bootupLog/mdlog1"

        private const val DEDUP_MS     = 30_000L
        private val charset get() = Charsets.UTF_8

        // Rule table: needle, anomaly type, confidence, note.
        val RULES: List<Rule> = listOf(
            // identity requests
            Rule("identity request",       AnomalyType.NAS_IDENTITY_REQUEST, 0.95, "NAS IDENTITY REQUEST observed in modem trace"),
            Rule("identity_request",       AnomalyType.NAS_IDENTITY_REQUEST, 0.95, "NAS IDENTITY REQUEST observed in modem trace"),
            Rule("msg_id_emm_identity",    AnomalyType.NAS_IDENTITY_REQUEST, 0.90, "EMM identity message in modem trace"),
            Rule("imei_req",               AnomalyType.NAS_IDENTITY_REQUEST, 0.85, "IMEI request in modem trace"),
            // rejects
            Rule("attach_rej",                 AnomalyType.NAS_REJECT, 0.80, "attach reject in modem trace"),
            Rule("attach reject",              AnomalyType.NAS_REJECT, 0.80, "attach reject in modem trace"),
            Rule("tau_rej",                    AnomalyType.NAS_REJECT, 0.75, "TAU reject in modem trace"),
            Rule("regn_result",                AnomalyType.NAS_REJECT, 0.40, "registration result message (context)"),
            Rule("service_rej",                AnomalyType.NAS_REJECT, 0.75, "service reject in modem trace"),
            // RAT downgrade
            Rule("rat: 0, not on lte",     AnomalyType.MODEM_RAT_DOWNGRADE, 0.70, "modem dropped off LTE"),
            Rule("clear eiaattach",        AnomalyType.MODEM_RAT_DOWNGRADE, 0.65, "LTE attach info cleared (RAT change)"),
            // paging events
            Rule("paging prior opt",       AnomalyType.PAGING_OBSERVED, 0.25, "paging activity in modem trace"),
            Rule("paging_received",        AnomalyType.PAGING_OBSERVED, 0.30, "paging received"),
            // paging by IMSI
            Rule("pag_imsi",               AnomalyType.PAGING_IDENTITY, 0.85, "paging by IMSI — catcher signature"),
            Rule("imsi paging",            AnomalyType.PAGING_IDENTITY, 0.85, "paging by IMSI — catcher signature"),
        )

        /**
         * Returns the most recently modified trace file, or null if the
         * directory is empty or unreadable.
         */
        fun findLatestLog(): File? {
            val dir = File(MDLOG_DIR)
            // A missing or unreadable directory makes listFiles return null.
            val cands = dir.listFiles(TraceFileFilter()) ?: return null
            // Null when no file matches. On equal timestamps the first file listed wins.
            return cands.maxByOrNull { it.lastModified() }
        }
    }
}
