/*
 * Runs the detection engine inside a foreground service and keeps its status notification.
 * onCreate creates two notification channels and goes foreground with a NORMAL notification. It
 * then builds and starts a DetectionEngine, publishes it through sharedInstance and attaches
 * threatAlertObserver to its snapshot stream; if going foreground fails, the service stops before
 * any engine exists. onDestroy walks the engine's monitors one by one, cancelling jobs,
 * unregistering telephony, network and sensor callbacks, and stopping threads and a process.
 * buildNotification turns a threat level into the ongoing notification, and for NORMAL it also
 * reads the snapshot and the engine's network flags.
 */
package com.priretor.service

import app.alerts.ThreatAlertObserver
import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.sharedInstance
import com.priretor.R
import com.priretor.models.DetectionSnapshot
import com.priretor.models.ThreatLevel
import com.priretor.ui.MainActivity
import detection.DetectionEngine

class DetectionService : Service() {

    /**
     * Assigned only once the engine has started and its observer is attached, so it stays null if
     * that failed, and onDestroy then skips all teardown.
     */
    var engine: DetectionEngine? = null
    var lastEventTime = 0L
    var threatLevel = ThreatLevel.NORMAL

    // Observer attached to the engine's snapshot stream.
    val threatAlertObserver = ThreatAlertObserver(this)

    override fun onCreate() {
        super.onCreate()

        // ── Notification channels ──────────────────────────────────────────────
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels are created before startForeground because from Android 8 every notification
        // needs an existing channel; creating an existing ID again on a later onCreate leaves it
        // in place.
        val serviceChannel = NotificationChannel(
            "imsi_detector_service",
            "Detection Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Continuous IMSI catcher monitoring" }
        nm.createNotificationChannel(serviceChannel)

        val alertChannel = NotificationChannel(
            "imsi_detector_alerts",
            "Threat Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical threat detections"
            enableVibration(true)
            // Pattern is delay, vibrate, pause, vibrate in milliseconds: start at once, buzz 500
            // ms, wait 200 ms, buzz 500 ms.
            vibrationPattern = longArrayOf(0, 500, 200, 500)
        }
        nm.createNotificationChannel(alertChannel)

        // ── Start foreground before the engine ──
        try {
            // The engine is still null here, so the NORMAL branch of buildNotification sees
            // wifiActive and cellularActive as false, and the first notification reads "Limited —
            // No Signal".
            val notif = buildNotification(ThreatLevel.NORMAL, null)
            // Android 14 and later take the foreground service type as an extra argument; older
            // versions use the two-argument overload with the same notification ID 1001.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    1001, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(1001, notif)
            }
        } catch (e: Exception) {
            // startForeground failed — stop before crash
            Log.e("DetectionService", "startForeground failed", e)
            stopSelf()
            // Returning skips engine creation entirely, leaving engine null.
            return
        }

        // ── Engine after foreground is live ───────────────────────────────────
        try {
            val eng = DetectionEngine(this)
            // Register the app-wide engine instance.
            sharedInstance = eng
            // sharedInstance is assigned before start, so it is set even if start throws; the
            // engine field is assigned only after start and observeForever both succeed.
            eng.start()
            // observeForever keeps the observer registered regardless of any lifecycle, so
            // onDestroy has to remove it explicitly.
            eng.snapshotState.observeForever(threatAlertObserver)
            engine = eng
        } catch (e: Exception) {
            Log.e("DetectionService", "Engine start failed", e)
            // Service stays alive with the foreground notification; detection is degraded
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the possibly null
     * intent is not read here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The observer is removed first so that no further snapshots reach threatAlertObserver
        // while the engine's parts are being shut down.
        engine?.snapshotState?.removeObserver(threatAlertObserver)
        engine?.let { eng ->
            eng.running = false
            eng.monitorJob?.cancel()

            // Cell monitor: drop its telephony registration
            val lanreMex = eng.lanreMex
            val telephonyManager = lanreMex.telephonyManager
            // TelephonyCallback exists from Android 12 (API 31); on older versions the
            // registration is a PhoneStateListener, cancelled by listening with LISTEN_NONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (lanreMex.telephonyCallback as? TelephonyCallback)?.let {
                    telephonyManager.unregisterTelephonyCallback(it)
                    lanreMex.telephonyCallback = null
                }
            } else {
                lanreMex.phoneStateListener?.let {
                    telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE)
                    lanreMex.phoneStateListener = null
                }
            }

            val networkMonitor = eng.networkMonitor
            // unregisterNetworkCallback throws for a callback that is not registered, so the call
            // is gated on the registered flag, and any exception is swallowed so the rest of the
            // teardown still runs.
            if (networkMonitor.registered) {
                networkMonitor.callback?.let {
                    try {
                        networkMonitor.connectivityManager.unregisterNetworkCallback(it)
                    } catch (e: Exception) {
                        // ignored
                    }
                    networkMonitor.registered = false
                    networkMonitor.callback = null
                }
            }

            val jitterSampler = eng.jitterSampler
            jitterSampler.job?.cancel()
            jitterSampler.job = null
            jitterSampler.active = false

            val periodicScanner = eng.periodicScanner
            periodicScanner.job?.cancel()
            periodicScanner.job = null
            periodicScanner.active = false
            // The latency analyzers and the cell polling loop run in scopes of their own.
            eng.jitterAnalyzer.monitorJob?.cancel()
            eng.tlsTimingAnalyzer.samplingJob?.cancel()
            lanreMex.pollingLoopJob?.cancel()

            val jammingDetector = eng.jammingDetector
            // The jamming detector keeps no TelephonyManager of its own, so one is looked up from
            // its context for each unregister.
            val radioContext = jammingDetector.context
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (jammingDetector.telephonyCallback as? TelephonyCallback)?.let {
                    (radioContext.getSystemService(TELEPHONY_SERVICE) as TelephonyManager)
                        .unregisterTelephonyCallback(it)
                    jammingDetector.telephonyCallback = null
                }
            } else {
                jammingDetector.phoneStateListener?.let {
                    (radioContext.getSystemService(TELEPHONY_SERVICE) as TelephonyManager)
                        .listen(it, PhoneStateListener.LISTEN_NONE)
                    jammingDetector.phoneStateListener = null
                }
            }

            val motionMonitor = eng.motionDetector
            // motionDetector is itself the SensorEventListener, and unregistering it without a
            // sensor argument removes it from every sensor.
            motionMonitor.sensorManager.unregisterListener(motionMonitor)
            motionMonitor.lastEvent = null

            val bridge = eng.imsiGuardBridge
            bridge.running = false
            // quitSafely stops the looper after messages already due have been handled instead of
            // dropping the queue.
            bridge.handlerThread?.quitSafely()
            bridge.handlerThread = null
            Log.i("ImsiGuardBridge", "IMSI Guard Bridge stopped. Total baseband events: ${bridge.messageCount}")

            val processReader = eng.radioLogMonitor
            processReader.running = false
            try {
                // Destroying the process ends its output, and the interrupt wakes the reader
                // thread if it is waiting; destroy errors are ignored.
                processReader.process?.destroy()
            } catch (e: Exception) {
                // ignored
            }
            processReader.process = null
            processReader.readerThread?.interrupt()
            processReader.readerThread = null
            processReader.started = false

            val eventWatcher = eng.muxTraceMonitor
            eventWatcher.running = false
            eventWatcher.worker?.interrupt()
            eventWatcher.worker = null
            eventWatcher.started = false

            eng.active = false

            // Checked for null and then force-unwrapped; errors from unregistering are swallowed.
            if (eng.defaultNetworkCallback != null) {
                val cm = eng.context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                try {
                    cm.unregisterNetworkCallback(eng.defaultNetworkCallback!!)
                } catch (e: Exception) {
                    // ignored
                }
                eng.defaultNetworkCallback = null
            }
        }
        // With engine null, a later buildNotification treats both networks as inactive and
        // sampling as not paused.
        engine = null
        super.onDestroy()
    }

    /**
     * Only the NORMAL level reads snapshot and the engine; ELEVATED, SUSPICIOUS and CRITICAL each
     * map to a fixed icon, title and text.
     */
    fun buildNotification(level: ThreatLevel, snapshot: DetectionSnapshot?): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; with request code 0 and
        // FLAG_UPDATE_CURRENT, each call reuses one PendingIntent to MainActivity.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Derive the status from the snapshot and the engine's network state
        val (icon, title, text) = when (level) {

            ThreatLevel.CRITICAL -> Triple(
                R.drawable.ic_shield,
                "⛔ CRITICAL THREAT",
                "Interception detected — take action"
            )

            ThreatLevel.SUSPICIOUS -> Triple(
                R.drawable.ic_shield,
                "⚠ Suspicious Activity",
                "Multiple anomalies correlated"
            )

            ThreatLevel.ELEVATED -> Triple(
                R.drawable.ic_shield_warning,
                "Elevated Monitoring",
                "Anomaly under investigation"
            )

            else -> {
                // A null snapshot, or cell info that fails isValid, counts as no cell data, and a
                // missing engine makes all three network flags false.
                val hasCellData     = snapshot?.lastCellInfo?.isValid() == true
                val sampleCount     = snapshot?.jitterStatus?.sampleCount ?: 0
                val cellularActive  = engine?.cellularActive ?: false
                val wifiActive      = engine?.wifiActive     ?: false
                val samplingPaused  = engine?.samplingPaused ?: false

                // Order matters: samplingPaused is reached only when cellular is active. For
                // example, wifi true, cellular false and paused true gives "Limited — WiFi Only",
                // not "Stabilizing".
                when {
                    // No network at all
                    !wifiActive && !cellularActive -> Triple(
                        R.drawable.ic_shield_warning,
                        "⚠ Limited — No Signal",
                        "No cellular or WiFi. Detection paused until connectivity restores."
                    )

                    // WiFi only
                    wifiActive && !cellularActive -> {
                        // Example: valid cell info with type LTE and cellId 1234 appends " • Last
                        // cell: LTE 1234" to the WiFi-only text.
                        val cellSuffix = if (hasCellData)
                            " • Last cell: ${snapshot?.lastCellInfo?.type} ${snapshot?.lastCellInfo?.cellId}"
                        else ""
                        Triple(
                            R.drawable.ic_shield_warning,
                            "Limited — WiFi Only",
                            "Cell analysis paused — latency checks disabled on WiFi$cellSuffix"
                        )
                    }

                    // Brief pause
                    samplingPaused -> Triple(
                        R.drawable.ic_shield_warning,
                        "Stabilizing",
                        "Network transition detected — readings may be unreliable"
                    )

                    // Full normal
                    else -> {
                        val parts = mutableListOf<String>()
                        // The location permission is checked only when no valid cell is known, to
                        // choose between the scanning message and the prompt to grant it.
                        when {
                            hasCellData -> {
                                val c = snapshot?.lastCellInfo
                                parts.add("Cell: ${c?.type} ${c?.cellId}")
                            }
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED -> {
                                parts.add("Scanning for towers…")
                            }
                            else -> parts.add("Cell monitoring disabled — grant location permission")
                        }
                        // Example: cell LTE 1234 and 12 samples give "Cell: LTE 1234 • Jitter: 12
                        // samples"; with 0 samples only the cell part remains.
                        if (sampleCount > 0) parts.add("Jitter: $sampleCount samples")
                        Triple(
                            R.drawable.ic_shield_active,
                            "Monitoring Active",
                            parts.joinToString(" • ")
                        )
                    }
                }
            }
        }

        // Every level, CRITICAL included, is posted on the low-importance service channel as an
        // ongoing notification, and setSilent suppresses its sound and vibration.
        return NotificationCompat.Builder(this, "imsi_detector_service")
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }
}
