package detection

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import baseband.BasebandBridge
import com.priretor.models.AnomalyEvent
import com.priretor.models.DetectionEvent
import com.priretor.models.DetectionSnapshot
import com.priretor.models.SilentSMSEvent
import com.priretor.storage.EventDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lanremex.JammingDetector
import lanremex.LanreMex
import lanremex.LegacyPhoneStateListener
import lanremex.MotionAdjustedParams
import lanremex.MotionDetector
import lanremex.NetworkMonitor
import lanremex.ReauthDetector
import lanremex.SignalServiceListener
import modem.RadioLogMonitor
import modem.TraceMonitor
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

/** A coroutine loop owned by the engine: its job and whether it runs. */
class EngineLoop {
    @Volatile var job: Job? = null
    @Volatile var active = false

    fun start(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit) {
        if (active) return
        active = true
        job = scope.launch(block = block)
    }
}

/**
 * Detection hub: runs the cell, radio, motion, network, latency, modem and baseband detectors,
 * correlates their anomalies into a [DetectionSnapshot] and records detection events.
 */
class DetectionEngine(val context: Context) {

    val lanreMex = LanreMex(context.applicationContext)
    val networkMonitor = NetworkMonitor(context)
    val jitterSampler = EngineLoop()
    val periodicScanner = EngineLoop()
    val jammingDetector = JammingDetector(context)
    val reauthDetector = ReauthDetector(context)
    val motionDetector = MotionDetector(context)
    val imsiGuardBridge = BasebandBridge()
    val radioLogMonitor = RadioLogMonitor()
    val muxTraceMonitor = TraceMonitor()
    val jitterAnalyzer = JitterAnalyzer()
    val tlsTimingAnalyzer = TlsTimingAnalyzer()
    val correlator = AnomalyCorrelator()

    var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /** The one snapshot stream; snapshotState is the same object, read-only. */
    @JvmField val state = MutableLiveData(DetectionSnapshot())
    val snapshotState: LiveData<DetectionSnapshot> get() = state

    @Volatile var running = false
    @Volatile var active = false
    var monitorJob: Job? = null

    @Volatile var wifiActive = false
    @Volatile var cellularActive = false
    @Volatile var vpnActive = false
    @Volatile var samplingPaused = false
    @Volatile var pauseStartedAt = 0L
    @Volatile var compromisedSamplingDetected = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = EventDatabase.get(context)
    // Anomalies pushed by the modem monitors and the baseband bridge, drained by analyze().
    private val pushed = ConcurrentLinkedQueue<AnomalyEvent>()
    private val lastRecorded = HashMap<String, Long>()

    fun hasVpnTransport(caps: NetworkCapabilities?): Boolean =
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

    /** A VPN flip changes the probe path, so latency baselines are rebuilt. */
    fun onNetworkContextChanged(reason: String) {
        Log.i(TAG, "Network context changed: $reason — rebuilding latency baselines")
        jitterAnalyzer.clearSamples()
        tlsTimingAnalyzer.clearSamples()
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        running = true
        active = true

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        wifiActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        cellularActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        vpnActive = hasVpnTransport(caps)
        defaultNetworkCallback = NetworkTransitionCallback(0, this).also {
            try { cm.registerDefaultNetworkCallback(it) } catch (e: Exception) { Log.w(TAG, "default network callback: ${e.message}") }
        }
        val reauthCallback = NetworkTransitionCallback(1, reauthDetector)
        reauthDetector.listener = reauthCallback
        networkMonitor.register(reauthCallback)
        jammingDetector.monitor = networkMonitor

        // Cell monitoring (listener + polling) and the radio (signal/service state) listener;
        // without phone permission registration fails and the polling loop keeps checking.
        try { lanreMex.start() } catch (e: Exception) { Log.w(TAG, "Cell listener not registered: ${e.message}") }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SignalServiceListener(jammingDetector).also {
                    tm.registerTelephonyCallback(context.mainExecutor, it)
                    jammingDetector.telephonyCallback = it
                }
            } else {
                @Suppress("DEPRECATION")
                LegacyPhoneStateListener(1, jammingDetector).also {
                    tm.listen(it, PhoneStateListener.LISTEN_SERVICE_STATE or PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
                    jammingDetector.phoneStateListener = it
                }
            }
        } catch (e: Exception) { Log.w(TAG, "Radio listener not registered: ${e.message}") }

        motionDetector.listener = { DetectionSelector.motionLogger(it) }
        lanreMex.onCellChanged = motionDetector::onCellChanged
        motionDetector.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            motionDetector.sensorManager.registerListener(motionDetector, it, SensorManager.SENSOR_DELAY_NORMAL)
        }

        imsiGuardBridge.start()

        monitorJob = scope.launch {
            // No root or modem traces: each monitor reports itself unavailable and the rest runs on.
            launch(Dispatchers.IO) { radioLogMonitor.start() }
            launch(Dispatchers.IO) { muxTraceMonitor.start() }
            launch { collectSamplingState() }
            launch { collectSecondaryState() }
            launch { collectEvidence() }
            launch { collectSamples() }
            merge(radioLogMonitor.anomalyFlow, muxTraceMonitor.events, imsiGuardBridge.anomalyFlow)
                .collect { pushed.add(it) }
        }

        jitterSampler.start(scope, runJitterSampling)
        // Keeps the latency analyzers running while off WiFi and not stabilizing.
        periodicScanner.start(scope) {
            while (isActive) {
                if (!wifiActive && !samplingPaused) {
                    jitterAnalyzer.start()
                    tlsTimingAnalyzer.start()
                }
                delay(5000)
            }
        }
        Log.i(TAG, "Detection engine started")
    }

    /** Detection thresholds for the current motion state. */
    fun motionParams(): MotionAdjustedParams {
        val cfg = motionDetector.getPollingConfig()
        return MotionAdjustedParams((5 * cfg.rfTimerMultiplier).toInt(), cfg.minTimeOnTowerMs, cfg.rfTimerMultiplier)
    }

    /** One detection round: gather anomalies, correlate, post the snapshot, record new events. */
    @Synchronized
    fun analyze() {
        val now = System.currentTimeMillis()
        if (samplingPaused && now - pauseStartedAt >= STABILIZATION_MS) {
            samplingPaused = false
            Log.i(TAG, "Stabilization window over — sampling resumed")
        }
        val cell = lanreMex.currentCell
        val anomalies = ArrayList<AnomalyEvent>()
        try {
            anomalies.addAll(lanreMex.detectAnomalies(motionParams()))
            // LanreMex keeps its last cell through an outage, so the detector gets the serving cell only
            // while in service and measures the outage when service returns (unknown state counts as in service).
            val state = try { lanreMex.telephonyManager.serviceState?.state } catch (e: SecurityException) { null }
            anomalies.addAll(jammingDetector.detect(cell.takeIf { (state ?: ServiceState.STATE_IN_SERVICE) == ServiceState.STATE_IN_SERVICE }))
            anomalies.addAll(reauthDetector.detect())
            // Latency readings taken while stabilizing or while sampling is compromised are skipped.
            if (!samplingPaused && !compromisedSamplingDetected) {
                anomalies.addAll(jitterAnalyzer.detectAnomalies())
                anomalies.addAll(jitterAnalyzer.detectMemoryAnomalies())
                anomalies.addAll(tlsTimingAnalyzer.detectAnomalies())
            }
        } catch (e: Exception) {
            Log.w(TAG, "detector failed: ${e.message}")
        }
        while (true) anomalies.add(pushed.poll() ?: break)

        val result = correlator.correlate(anomalies, activeNetworkIsWifi = wifiActive, isNetworkTransitioning = samplingPaused)
        val jitter = jitterAnalyzer.getStatus()
        state.postValue(DetectionSnapshot(
            threatLevel = result.threatLevel,
            confidence = result.confidence,
            // Detectors repeat standing conditions every round: the newest event of each type is shown.
            activeAnomalies = result.correlatedAnomalies.asReversed().distinctBy { it.type },
            lastCellInfo = cell,
            jitterStatus = jitter,
            silentSmsCount = imsiGuardBridge.silentSmsCount,
        ))

        // A detector repeats a standing condition every round; each type is recorded at most once a minute.
        val fresh = anomalies.filter { now - (lastRecorded[it.type.name] ?: 0L) > 60_000L }
        if (fresh.isEmpty()) return
        fresh.forEach { lastRecorded[it.type.name] = now }
        lastRecorded.values.removeAll { now - it > 600_000L }
        val event = DetectionEvent(
            timestampMs = now,
            threatLevel = result.threatLevel.name,
            confidence = result.confidence,
            anomalyTypes = fresh.map { it.type.name }.distinct().joinToString(","),
            description = fresh.joinToString("; ") { it.description },
            cellKey = cell?.key(),
            jitterMeanMs = jitter.meanMs,
            jitterStdDev = jitter.stdDev,
        )
        scope.launch(Dispatchers.IO) {
            try { database.detectionEventDao().insert(event) } catch (e: Exception) { Log.w(TAG, "event insert failed: ${e.message}") }
        }
    }

    /** Evidence is kept in silent_sms_events, the table for silent SMS records. */
    fun insertEvidence(entity: EvidenceEntity) {
        val d = JSONObject(entity.details)
        database.silentSmsDao().insert(SilentSMSEvent(
            timestampMs = entity.timestamp,
            originatingAddress = d.optString("sender").takeIf { d.has("sender") && !d.isNull("sender") },
            protocolId = d.optInt("rawType"),
            dataCodingScheme = d.optInt("sms_type"),
            serviceCenter = d.optString("layer").takeIf { d.has("layer") && !d.isNull("layer") },
        ))
    }

    companion object {
        private const val TAG = "DetectionEngine"
        /** Pause after a WiFi→cellular switch before latency readings count again. */
        const val STABILIZATION_MS = 30_000L
    }
}
