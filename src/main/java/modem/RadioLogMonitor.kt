package modem

import android.util.Log
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import app.tasks2.TaskDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Reads MediaTek modem signaling lines from the radio log and turns suspicious
 * patterns into [AnomalyEvent]s.
 *
 * Recognised line shapes:
 *
 *   RmcNwHdlr: handleCsNetworkStateChanged regId=1,stat=102,eAct=7,
 *              cause_type=7,reject_cause=9,...,ci=6BB02614,roam_indicator=-1,...
 *   RmcNwHdlr: handlePsNetworkStateChanged ... same fields ...
 *   +ECCAUSE: 7                 (EMM detach / reject cause URC)
 *   +EBARRING: <classes>        (access-class barring URC)
 *   +ECELL=... or RmcNwHdlr ... act=..,arfcn=..,cid=..  (serving cell)
 */
class RadioLogMonitor {

    var process: Process? = null
    var readerThread: Thread? = null
    @Volatile var running = false
    @Volatile var reading = false
    @Volatile var started = false

    /** Whether the radio log can be read, and what the log has shown about the network. */
    data class State(val available: Boolean = false, val status: String = "not started", val fakeEpcDetected: Boolean = false)
    val stateFlow = MutableStateFlow(State())

    /**
     * Opens the radio log through the root shell and reads it on its own thread (TaskDispatcher
     * kind 12). Without root the monitor reports itself unavailable and stays idle.
     */
    fun start() {
        if (started) return
        started = true
        if (!RootShell.get().open()) {
            stateFlow.value = State(status = "unavailable: no root")
            Log.i(TAG, "Radio log unavailable (no root) — modem signalling checks disabled")
            return
        }
        try {
            process = ProcessBuilder("su", "0", "logcat", "-b", "radio", "-v", "brief").redirectErrorStream(true).start()
        } catch (e: Exception) {
            stateFlow.value = State(status = "unavailable: ${e.message}")
            Log.w(TAG, "Radio log unavailable: ${e.message}")
            return
        }
        running = true
        reading = true
        stateFlow.value = State(available = true, status = "reading radio log")
        readerThread = Thread(TaskDispatcher(12, this), "RadioLogMonitor").also { it.start() }
    }
    /**
     * tryEmit never suspends. Once the 64 extra slots are full the event is dropped, and the log
     * line below is then its only trace.
     */
    private val anomalyEvents = MutableSharedFlow<AnomalyEvent>(extraBufferCapacity = 64)
    val anomalyFlow = anomalyEvents

    // ── Stateful tracking for transition-based heuristics ───────────────────
    @Volatile private var lastState: ModemRegState = ModemRegState(-1, -1, 0, 0, 0, "", -1, 0L)
    @Volatile private var lastCellId: String? = null
    @Volatile private var lastRat: Int = 4096  // EUTRAN
    private val deregTimestamps = ArrayDeque<Long>()   // for churn detection
    private val lastReportedAt = HashMap<Int, Long>()  // dedupe repeated causes

    private fun emitAnomaly(weight: Double, type: AnomalyType, summary: String, details: String) {
        val event = AnomalyEvent(type, weight, description = "[MODEM] $summary", details = details)
        Log.w(TAG, "📡 ${type.name}: $summary")
        // Returns false when the event could not be buffered. The result is not checked.
        anomalyEvents.tryEmit(event)
    }

    fun handleLine(line: String) {
        when {
            "handleCsNetworkStateChanged" in line -> handleNetworkState(line, isCs = true)
            "handlePsNetworkStateChanged" in line -> handleNetworkState(line, isCs = false)
            // NAS cause codes reported by the modem
            "+ECCAUSE:" in line -> {
                // Format: "+ECCAUSE: <cause>"; the first integer after the tag is the cause code.
                val match = Regex("""\+ECCAUSE:\s*(\d+)""").find(line)
                val cause = match?.groupValues?.get(1)?.toIntOrNull()
                if (cause != null && cause !in IGNORED_CAUSES) {
                    val nowMs = System.currentTimeMillis()
                    // Dedupe: the same cause firing repeatedly within 30s is usually a retry loop,
                    // not a new event. Only surface the first occurrence in a window.
                    val last = lastReportedAt[-cause] ?: 0L
                    if (nowMs - last >= 30_000) {
                        lastReportedAt[-cause] = nowMs
                        if (cause in CAUSE_NAMES) {
                            emitAnomaly(0.7, AnomalyType.EMM_CAUSE_SUSPICIOUS,
                                "EMM cause #$cause URC: ${CAUSE_NAMES[cause]}",
                                """{"eccause":$cause}""")
                        } else {
                            // Cause not in the known table
                            emitAnomaly(0.35, AnomalyType.EMM_CAUSE_SUSPICIOUS,
                                "Unusual EMM/ESM cause #$cause (unmapped)",
                                """{"eccause":$cause,"unmapped":true}""")
                        }
                    }
                }
            }
            // Access-class barring — only emit when barring is active AND the modem
            // shows the UE is registered (stat != 102 in both domains).
            "+EBARRING:" in line -> {
                // The initial state holds -1 in both domains, so barring can be reported before
                // any network-state line has arrived.
                val isDeregistered = lastState.csStat == 102 || lastState.psStat == 102
                if (!isDeregistered) {
                    val m = Regex("""\+EBARRING:\s*([\d,\s]+)""").find(line)
                    // A payload with no parseable numbers yields an empty list, and nothing is
                    // emitted.
                    m?.groupValues?.get(1)?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.let { classes ->
                        // Flag when the first reported value is a barring class in 1..15.
                        val barred = classes.getOrNull(0)?.let { it in 1 until 16 && it != 128 }
                        if (classes.isNotEmpty() && barred == true) {
                            emitAnomaly(0.3, AnomalyType.ACCESS_BARRING_ANOMALY,
                                "Access-class barring active while registered: $classes",
                                """{"ebarring":"${classes.joinToString(",")}"}""")
                        }
                    }
                }
            }
            // Modem-confirmed cell change (MTK RIL radio URC)
            "+ECELL=" in line || ("RmcNwHdlr" in line && "act=" in line && "arfcn=" in line) -> {
                // Format varies; pull cid + arfcn + act
                val cid = parseStringField(line, "cid") ?: parseStringField(line, "ci") ?: return
                val arfcn = parseIntField(line, "arfcn") ?: -1
                val act = parseIntField(line, "act") ?: -1
                // arfcn and act are part of the key, so a change in either one on the same cid
                // also counts as a change.
                val key = "$cid/$arfcn/$act"
                val prev = lastCellId
                // This is updated even when the change is suppressed below, so the next comparison
                // uses the latest cell rather than the last reported one.
                lastCellId = key
                // Emit only on REAL cell changes. Suppress when:
                // • CS domain is deregistered (modem is searching cells in background — normal)
                // • cid contains the MTK sentinel FFFF (unresolved)
                // • prev is from a sentinel cell
                val deregistered = lastState.csStat == 102
                val isSentinel = cid.contains("FFFF", ignoreCase = true)
                val prevWasSentinel = prev?.contains("FFFF", ignoreCase = true) == true
                // The first cell seen (prev == null) never emits, because there is nothing to
                // compare it to.
                if (!isSentinel && !deregistered && prev != null && prev != key && !prevWasSentinel) {
                    emitAnomaly(0.55, AnomalyType.CELL_CHANGE,
                        "Modem-confirmed serving cell change (${prev} → ${key})",
                        """{"modem_cell_from":"${prev}","modem_cell_to":"${key}","ground_truth":true}""")
                }
            }
        }
    }

    /**
     * Parses a handle(Cs|Ps)NetworkStateChanged line.
     * Fields read from the comma-separated `key=value` list:
     *   stat, eAct, cause_type, reject_cause, ci, roam_indicator
     */
    private fun handleNetworkState(line: String, isCs: Boolean) {
        // Without stat the line is ignored and lastState is not touched.
        val stat = parseIntField(line, "stat") ?: return
        // eAct and roam_indicator carry over from the previous state when absent. cause_type and
        // reject_cause instead reset to 0, and 0 is in IGNORED_CAUSES.
        val eAct = parseIntField(line, "eAct") ?: lastState.eAct
        val causeType = parseIntField(line, "cause_type") ?: 0
        val rejectCause = parseIntField(line, "reject_cause") ?: 0
        val ci = parseStringField(line, "ci") ?: ""
        val roam = parseIntField(line, "roam_indicator") ?: lastState.roamIndicator
        val nowMs = System.currentTimeMillis()
        // This is captured before lastState is replaced, so the churn check below can compare the
        // domain's old stat with the new one.
        val prevState = lastState

        lastState = ModemRegState(
            csStat = if (isCs) stat else prevState.csStat,
            psStat = if (!isCs) stat else prevState.psStat,
            eAct = eAct,
            causeType = causeType,
            rejectCause = rejectCause,
            ciKey = ci,
            roamIndicator = roam,
            updatedMs = nowMs,
        )

        // ── Heuristic 1: NAS reject cause anomaly ───────────────────────────
        if (rejectCause !in IGNORED_CAUSES) {
            // Dedupe again so a flapping domain doesn't dominate the timeline
            val known = rejectCause in CAUSE_NAMES
            if (known) { // silent on unknown causes
                val lastAt = lastReportedAt[rejectCause] ?: 0L
                if (nowMs - lastAt > 30_000) {
                    lastReportedAt[rejectCause] = nowMs
                    val cn = CAUSE_NAMES[rejectCause]
                    // Cause 9 "UE identity cannot be derived" gets a higher weight.
                    val weight = if (rejectCause == 9) 0.9 else 0.75
                    emitAnomaly(weight, AnomalyType.NAS_REJECT,
                        "Modem NAS reject: cause #$rejectCause ($cn) [${if (isCs) "CS" else "PS"}]",
                        """{"reject_cause":$rejectCause,"cause_type":$causeType,"domain":"${if (isCs) "CS" else "PS"}","stat":$stat,"eAct":$eAct,"ci":"$ci"}""")
                }
            }
        }

        // ── Heuristic 2: Forced re-registration churn ───────────────────────
        if (stat == 102 && (if (isCs) prevState.csStat else prevState.psStat) != 102) {
            // State transition to "not registered" — push to churn window
            synchronized(deregTimestamps) {
                deregTimestamps.addLast(nowMs)
                // Stamps older than 60 s are dropped. For example, at t=70 s a stamp from t=0
                // goes, because 70000 − 0 > 60000.
                while (deregTimestamps.isNotEmpty() && nowMs - deregTimestamps.first() > 60_000) {
                    deregTimestamps.removeFirst()
                }
                // This fires on the 4th deregistration inside 60 s, for example at 0, 10, 20 and
                // 30 s. Clearing means another 4 are needed before the next alert.
                if (deregTimestamps.size > 3) {
                    emitAnomaly(0.65, AnomalyType.FORCED_REREG,
                        "Registration churn: ${deregTimestamps.size} deregistrations in 60s — forced re-registration pattern",
                        """{"dereg_count":${deregTimestamps.size},"window_s":60}""")
                    deregTimestamps.clear()
                }
            }
        }

        // ── Heuristic 3: RAT downgrade (L → any) via eAct ─────────────────
        if (stat != 102 && eAct != 0) {
            // Any eAct ≥ 4096 counts as LTE. A step from 4096 to 2 emits, while 2 to 1 does not.
            if (lastRat >= 4096 && eAct < 4096) {
                emitAnomaly(0.75, AnomalyType.MODEM_RAT_DOWNGRADE,
                    "Modem eAct downgrade: $lastRat → $eAct (LTE → legacy RAT)",
                    """{"from_eAct":$lastRat,"to_eAct":$eAct,"stat":$stat}""")
            }
            lastRat = eAct
        }
    }

    companion object {
        private const val TAG = "RadioLogMonitor"

        /** NAS cause code → short description. */
        private val CAUSE_NAMES = mapOf(
            // EPS mobility management (4G)
            2 to "IMSI unknown in HSS",
            3 to "Illegal UE",
            6 to "Illegal ME",
            7 to "EPS services not allowed",
            8 to "EPS+non-EPS not allowed",
            9 to "UE identity cannot be derived (GUTI attack signature)",
            10 to "Implicitly detached",
            11 to "PLMN not allowed",
            12 to "TA not allowed",
            13 to "Roaming not allowed in TA",
            15 to "No suitable cells in TA",
            22 to "Congestion",
            25 to "Not authorized for this CSG",
            35 to "Requested service option not authorized",
            42 to "Severe network failure",
        )

        /**
         * Cause values that are never reported as anomalies and are kept out of
         * the debouncing map.
         */
        private val IGNORED_CAUSES = setOf(0, 112, 114, 118)

        /**
         * Extract an integer field value from a comma-separated `key=value` log line.
         * Example: "handleCsNetworkStateChanged regId=1,stat=102,eAct=7,..."
         *   parseIntField(line, "stat") → 102
         */
        private fun parseIntField(line: String, name: String): Int? {
            // \b keeps "act" from matching inside "eAct=" and "ci" from matching a longer key that
            // ends in "ci".
            val m = Regex("""\b$name=(-?\d+)""").find(line) ?: return null
            return m.groupValues[1].toIntOrNull()
        }

        private fun parseStringField(line: String, name: String): String? {
            // The value stops at the next comma or whitespace. For example, ci=6BB02614,roam…
            // gives "6BB02614".
            val m = Regex("""\b$name=([^,\s]+)""").find(line) ?: return null
            return m.groupValues[1]
        }
    }
}
