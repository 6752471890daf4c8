/*
 * Displays the detection engine's latest snapshot as a dashboard. onCreateView binds the required
 * views. onViewCreated starts a pulsing animation, subscribes to the engine's snapshot state (or
 * schedules a retry when no engine exists yet) and posts a refresh tick. renderSnapshot repaints
 * every panel from one DetectionSnapshot. Rendering, the handler's posted runnables and the shared
 * time formatter all run on the main thread. The binding exists only between onCreateView and
 * onDestroyView, so renderSnapshot returns early outside that window, and onDestroyView removes
 * pending callbacks and clears per-view state.
 */
package app.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import app.renralix.CellTowerDatabase
import app.tasks2.TaskDispatcher
import com.priretor.databinding.AssessmentBinding
import app.sharedInstance
import androidx.core.content.ContextCompat
import com.priretor.R
import com.priretor.models.DetectionSnapshot
import com.priretor.models.ThreatLevel
import com.priretor.ui.StatusRingView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DashboardFragment : Fragment() {

    /**
     * Non-null only while the view exists. binding exposes it as nullable, so callers either check
     * it or assert it right after inflation, as onViewCreated does.
     */
    @JvmField var _binding: AssessmentBinding? = null
    val binding get() = _binding

    var pulseAnimator: ObjectAnimator? = null
    /**
     * Bound to the main looper, so the refresh and retry runnables run on the same thread as
     * renderSnapshot and timeFormat.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by renderSnapshot and the refresh timer. SimpleDateFormat is not thread-safe, so keep all
     * use on the main thread.
     */
    @JvmField val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * Held so onDestroyView can remove it; the refresh runnable is built with 0 and the retry
     * runnable with 1.
     */
    var refreshRunnable: PeriodicTickRunnable? = null
    var retryRunnable: PeriodicTickRunnable? = null
    /**
     * renderSnapshot resets interval to this value every time it draws a snapshot.
     */
    @JvmField val defaultInterval = 8
    @JvmField var interval = defaultInterval
    /**
     * Starts at construction time and is overwritten with the current time at the end of each
     * renderSnapshot.
     */
    @JvmField var lastUpdateMillis = System.currentTimeMillis()
    /** Set once the engine's compromised-sampling flag has started the trust check for this view. */
    var trustCheckStarted = false
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val v = inflater.inflate(R.layout.fragment_assessment, container, false)
        // Resolve every required view; the first missing one is reported by its ID
        var missingId = R.id.networkInfo
        // missingId is set before each lookup. When a lookup returns null and return@run leaves
        // the block, missingId still names the view that failed. Only a complete set of views
        // reaches the return below.
        run {
            val networkInfo = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.cellIdText
            val cellIdText = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.percentText
            val percentText = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.eventLogText
            val eventLogText = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.eventLogContainer
            val eventLogContainer = v.findViewById<LinearLayout>(missingId) ?: return@run
            missingId = R.id.statusCard
            val statusCard = v.findViewById<View>(missingId) ?: return@run
            missingId = R.id.towerCountText
            val towerCountText = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.detailText
            val detailText = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.detailHeader
            // detailHeader must exist but is not kept in the binding; detailSection below is
            // treated the same way.
            v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.motionText
            val motionText = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.pulseView
            val pulseView = v.findViewById<View>(missingId) ?: return@run
            missingId = R.id.detailSection
            v.findViewById<LinearLayout>(missingId) ?: return@run
            missingId = R.id.statusRing
            val statusRing = v.findViewById<StatusRingView>(missingId) ?: return@run
            missingId = R.id.statusLabel
            val statusLabel = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.statusSubtitle
            val statusSubtitle = v.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.detailRow
            val detailRow = v.findViewById<LinearLayout>(missingId) ?: return@run
            missingId = R.id.detailRowText
            val detailRowText = v.findViewById<TextView>(missingId) ?: return@run
            // The inflated root must be a NestedScrollView; any other type throws
            // ClassCastException here.
            val root = v as NestedScrollView
            _binding = AssessmentBinding(
                root,
                networkInfo,
                cellIdText,
                percentText,
                eventLogText,
                eventLogContainer,
                statusCard,
                towerCountText,
                detailText,
                motionText,
                pulseView,
                statusRing,
                statusLabel,
                statusSubtitle,
                detailRow,
                detailRowText,
            )
            return root
        }
        // Reached only through an early return@run; getResourceName turns the stored ID into its
        // resource name for the message.
        throw NullPointerException("Missing required view with ID: " + v.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The assertion holds here because onCreateView either set the binding or threw.
        val b = binding!!

        // Animate pulse ring
        pulseAnimator = ObjectAnimator.ofFloat(b.pulseView, "alpha", 1f, 0.35f).apply {
            // Fades pulseView's alpha from 1 to 0.35 over 2.5 s and back, repeating until
            // onDestroyView cancels it.
            duration = 2500
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        // When sharedInstance is still null, the retry runnable is posted after 500 ms instead of
        // observing.
        val engine = sharedInstance
        if (engine != null) {
            // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so this
            // path never renders into a dead view.
            engine.snapshotState.observe(viewLifecycleOwner) { snapshot ->
                renderSnapshot(snapshot)
            }
        } else {
            retryRunnable = PeriodicTickRunnable(this, 1)
            handler.postDelayed(retryRunnable!!, 500L)
        }

        // Show initial state
        binding?.apply {
            eventLogText.text = "● Initializing detection engine…"
            eventLogContainer.visibility = View.VISIBLE
        }

        // The refresh tick is posted after 1 s whether or not an engine was found.
        refreshRunnable = PeriodicTickRunnable(this, 0)
        handler.postDelayed(refreshRunnable!!, 1000L)

        // Requests immediate collector initialisation on a separate thread, which keeps the call
        // off the main thread.
        Thread { CollectorService.requestInitImmediate(requireContext()) }.start()
    }

    override fun onDestroyView() {
        // Pending retry and refresh callbacks are removed first, so neither fires after the
        // binding is cleared.
        retryRunnable?.let { handler.removeCallbacks(it) }
        refreshRunnable?.let { handler.removeCallbacks(it) }
        pulseAnimator?.cancel()
        super.onDestroyView()
        _binding = null
        // Reset so a recreated view can start the trust check again.
        trustCheckStarted = false
    }

    @SuppressLint("SetTextI18n")
    fun renderSnapshot(snapshot: DetectionSnapshot) {
        // Returns silently when the view is gone or the fragment is detached, because both the
        // binding and a Context are needed.
        val b = binding ?: return
        val ctx = context ?: return

        // Determine color
        val (color, statusText, subtitleText) = when (snapshot.threatLevel) {
            // Each threat level selects the colour, label and subtitle together; NORMAL is
            // labelled SECURE.
            ThreatLevel.CRITICAL -> Triple(
                ContextCompat.getColor(ctx, R.color.threat_critical),
                "CRITICAL", "Interception likely"
            )
            ThreatLevel.SUSPICIOUS -> Triple(
                ContextCompat.getColor(ctx, R.color.threat_suspicious),
                "SUSPICIOUS", "Multiple indicators"
            )
            ThreatLevel.ELEVATED -> Triple(
                ContextCompat.getColor(ctx, R.color.threat_elevated),
                "ELEVATED", "Monitoring anomaly"
            )
            ThreatLevel.NORMAL -> Triple(
                ContextCompat.getColor(ctx, R.color.threat_normal),
                "SECURE", "All checks passing"
            )
        }

        // Status ring
        b.statusRing.setState(snapshot.threatLevel)

        // Status text
        b.statusLabel.text = statusText
        b.statusLabel.setTextColor(color)
        b.statusSubtitle.text = subtitleText
        // These are fixed strings per level and are not computed from the snapshot. The when is
        // exhaustive over ThreatLevel, so adding a level breaks compilation here until it is
        // handled.
        b.percentText.text = when (snapshot.threatLevel) {
            ThreatLevel.NORMAL -> "97%"
            ThreatLevel.ELEVATED -> "82%"
            ThreatLevel.SUSPICIOUS -> "71%"
            ThreatLevel.CRITICAL -> "94%"
        }

        // Card background color
        val bg = b.statusCard.background
        // Only a GradientDrawable background is tinted; any other background keeps its colour.
        if (bg is GradientDrawable) {
            bg.setColor(color)
        }

        // Cell ID
        b.cellIdText.text = snapshot.lastCellInfo?.cellId?.toString() ?: "—"

        // Tower count
        val engine = sharedInstance
        // scanCount is 0 when there is no engine or no lanreMex.
        val scanCount = engine?.lanreMex?.scanCount ?: 0
        // Compromised sampling starts one trust check off the main thread (TaskDispatcher's
        // fragment branch); a TIER_3 result shows the banner through the fragment's handler.
        if (engine?.compromisedSamplingDetected == true && !trustCheckStarted) {
            trustCheckStarted = true
            Thread(TaskDispatcher(13, this)).start()
        }
        // Counts the towers table only once the database reports ready. A null database or any
        // exception from the query gives 0.
        val fullDbCount = if (CellTowerDatabase.ready) {
            try {
                val db = CellTowerDatabase.dbHelper?.readableDatabase
                if (db != null) {
                    val c = db.rawQuery("SELECT COUNT(*) FROM towers", null)
                    var cnt = 0L
                    if (c.moveToFirst()) cnt = c.getLong(0)
                    c.close()
                    cnt
                } else 0L
            } catch (_: Exception) { 0L }
        } else 0L
        // For example, scanCount 12 with 48,750 stored towers shows as 12+48K because the division
        // truncates. With no stored towers, only 12 is shown.
        b.towerCountText.text = if (fullDbCount > 0) {
            "${scanCount}+${fullDbCount / 1000}K"
        } else {
            "$scanCount"
        }

        // With no engine, all three flags are false, which selects the no-connection message
        // below.
        val wifiActive = engine?.wifiActive == true
        val cellularActive = engine?.cellularActive == true
        val transitioning = engine?.samplingPaused == true

        // Branches are tried in order: no connection, WiFi without cellular, transition, valid
        // cell info, then permission and latency status. As a result, the transition message only
        // appears while cellular is active.
        when {
            !wifiActive && !cellularActive -> {
                b.networkInfo.text = "⚠ No cellular or WiFi connection\n\n" +
                    "Detection is paused.\n" +
                    "All readings are unavailable until connectivity restores.\n\n" +
                    "Check airplane mode or SIM status."
            }
            wifiActive && !cellularActive -> {
                b.networkInfo.text = "WiFi Only — Limited Detection\n\n" +
                    "Latency and TLS analysis paused (meaningless over WiFi).\n" +
                    "Cell tower monitoring continues if tower data is cached." +
                    if (snapshot.lastCellInfo?.isValid() == true) {
                        "\n\nLast known cell: ${snapshot.lastCellInfo.type} (${networkGeneration(snapshot.lastCellInfo.type)})\n" +
                        "Cell ID: ${snapshot.lastCellInfo.cellId}\n" +
                        "MCC/MNC: ${snapshot.lastCellInfo.mcc}/${snapshot.lastCellInfo.mnc}"
                    } else ""
            }
            transitioning -> {
                b.networkInfo.text = "Network Transition\n\n" +
                    "Switching between WiFi and cellular.\n" +
                    "Readings may be unreliable for ~10 seconds."
            }
            snapshot.lastCellInfo?.isValid() == true -> {
                val lines = mutableListOf<String>()
                lines.add("Network      ${snapshot.lastCellInfo.type} (${networkGeneration(snapshot.lastCellInfo.type)})")
                lines.add("MCC / MNC    ${snapshot.lastCellInfo.mcc} / ${snapshot.lastCellInfo.mnc}")
                lines.add("Cell ID      ${snapshot.lastCellInfo.cellId}")
                lines.add("TAC          ${snapshot.lastCellInfo.areaCode}")
                // The PCI/EARFCN line appears if either value is positive, and a non-positive one
                // is shown as a dash. For example, PCI 0 with EARFCN 1300 gives — / 1300.
                if (snapshot.lastCellInfo.pci > 0 || snapshot.lastCellInfo.earfcn > 0) {
                    lines.add("PCI / EARFCN ${if (snapshot.lastCellInfo.pci > 0) snapshot.lastCellInfo.pci else "—"} / ${if (snapshot.lastCellInfo.earfcn > 0) snapshot.lastCellInfo.earfcn else "—"}")
                }
                if (snapshot.lastCellInfo.bandwidth > 0) {
                    // Uses integer division, so a bandwidth of 20000 shows as 20 MHz and 1400
                    // shows as 1 MHz.
                    lines.add("Bandwidth    ${snapshot.lastCellInfo.bandwidth / 1000} MHz")
                }
                // Readings of -999 or lower are left out; RSRQ below uses the same cutoff.
                if (snapshot.lastCellInfo.rsrp > -999) {
                    lines.add("Signal       ${snapshot.lastCellInfo.rsrp} dBm")
                }
                if (snapshot.lastCellInfo.rsrq > -999) {
                    lines.add("RSRQ         ${snapshot.lastCellInfo.rsrq} dB")
                }
                b.networkInfo.text = lines.joinToString("\n")
            }
            else -> {
                // Without valid cell info, a missing fine-location permission is reported first.
                // Otherwise, more than 5 latency samples show the rounded mean (for example, 42.6
                // shows as 43ms). With 5 or fewer samples, the engine is shown as initializing.
                val hasPermission = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (!hasPermission) {
                    b.networkInfo.text = "Location permission not granted\n" +
                        "Cell monitoring disabled\n\n" +
                        "Latency analysis: ${if (snapshot.jitterStatus.sampleCount > 5) "Active — ${snapshot.jitterStatus.sampleCount} samples" else "Starting…"}"
                } else if (snapshot.jitterStatus.sampleCount > 5) {
                    b.networkInfo.text = "Scanning for cell towers…\n\n" +
                        "Latency: ${"%.0f".format(snapshot.jitterStatus.meanMs)}ms (${snapshot.jitterStatus.sampleCount} samples)"
                } else {
                    b.networkInfo.text = "Initializing detection engine…"
                }
            }
        }

        // Event log — the snapshot's active anomalies, newest first, each at its own time
        val now = timeFormat.format(Date())
        // The marker follows the snapshot's overall threat level, so every line in one render
        // carries the same symbol.
        val symbol = when (snapshot.threatLevel) {
            ThreatLevel.CRITICAL -> "⦿"
            ThreatLevel.SUSPICIOUS, ThreatLevel.ELEVATED -> "◉"
            ThreatLevel.NORMAL -> "●"
        }
        // With no active anomalies, the log is a single line stamped with the current time.
        val detectedEvents = snapshot.activeAnomalies.sortedByDescending { it.timestampMs }
            .map { "$symbol ${timeFormat.format(Date(it.timestampMs))}  ${it.description}" }
            .ifEmpty { listOf("● $now  No anomalies detected") }
        b.eventLogText.text = detectedEvents.joinToString("\n")
        b.eventLogContainer.visibility = View.VISIBLE

        // Set only after a snapshot has been fully drawn, together with resetting interval to
        // defaultInterval.
        lastUpdateMillis = System.currentTimeMillis()
        interval = defaultInterval

        // Motion state
        // With no engine, the motion text keeps whatever it showed before.
        if (engine != null) {
            val motionState = engine.motionDetector.state
            // Any state other than STILL, WALKING or DRIVING shows a dash in the muted colour.
            val (motionText, motionColor) = when (motionState) {
                lanremex.MotionState.STILL -> "● STILL" to R.color.threat_normal
                lanremex.MotionState.WALKING -> "● WALK" to R.color.threat_elevated
                lanremex.MotionState.DRIVING -> "● DRIVE" to R.color.threat_suspicious
                else -> "● —" to R.color.muted
            }
            b.motionText.text = motionText
            b.motionText.setTextColor(ContextCompat.getColor(ctx, motionColor))
        }
    }

    companion object {
        /**
         * Maps radio type names to generation labels; unknown types are returned unchanged, so
         * CDMA stays CDMA.
         */
        fun networkGeneration(type: String): String = when (type) {
            "LTE" -> "4G"
            "NR" -> "5G"
            "WCDMA" -> "3G"
            "GSM" -> "2G"
            else -> type
        }
    }
}
