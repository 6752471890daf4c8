/*
 * Runs DetectionService through Robolectric's service controller and checks its notification
 * channels, its foreground notification, and how engine snapshots become notifications. It also
 * checks that destroying the service stops and releases its engine. One test waits for the running
 * service's TLS timing analyser to record a baseline sample. Another checks that BootReceiver
 * starts the service on boot completion and not for a package-replaced intent.
 */
package com.priretor

import android.Manifest.permission.*
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.sharedInstance
import com.priretor.models.DetectionSnapshot
import com.priretor.models.ThreatLevel
import com.priretor.service.BootReceiver
import com.priretor.service.DetectionService
import detection.TlsTimingAnalyzer
import modem.RadioLogMonitor
import modem.TraceMonitor
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DetectionService life cycle and alert, and the boot receiver. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    companion object {
        /**
         * Stub runs for the whole class.
         */
        @BeforeClass @JvmStatic fun stub() = Stub.start()
    }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the title from the notification's extras; a missing notification fails on the !!.
     */
    private fun title(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test fun serviceRunsEngineAlertsAndStops() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_PHONE_STATE, POST_NOTIFICATIONS)
        val controller = Robolectric.buildService(DetectionService::class.java).create()
        val service = controller.get()
        val nm = app.getSystemService(NotificationManager::class.java)
        // The ongoing service channel has low importance and the alert channel high importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("imsi_detector_service").importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("imsi_detector_alerts").importance)
        // The service goes into the foreground with notification 1001 during create.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val eng = service.engine!!
        // The engine the service owns is also published as sharedInstance.
        assertSame(eng, sharedInstance)
        assertTrue(eng.running && eng.state.hasObservers())

        // A critical snapshot from the engine refreshes 1001 and raises the alert 2001.
        eng.state.value = DetectionSnapshot(threatLevel = ThreatLevel.CRITICAL)
        // Setting the value on the main thread notifies the observer at once, so both
        // notifications exist right after.
        assertEquals("⛔ CRITICAL THREAT", title(shadowOf(nm).getNotification(1001)))
        val alert = shadowOf(nm).getNotification(2001)
        assertEquals("⛔ IMSI CATCHER DETECTED", title(alert))
        assertEquals("imsi_detector_alerts", alert.channelId)
        // The service also keeps the latest threat level.
        assertEquals(ThreatLevel.CRITICAL, service.threatLevel)

        // Tracing privileges in the modem trace stay flagged when the radio log then reports no fake EPC.
        eng.muxTraceMonitor.stateFlow.value = TraceMonitor.State(available = true, tracingPrivilegesDetected = true)
        // waitFor gives the engine time to react to the trace monitor's report.
        LicenseFlowTest.waitFor { eng.compromisedSamplingDetected }
        eng.radioLogMonitor.stateFlow.value = RadioLogMonitor.State(available = true, status = "reading radio log")
        // Half a second for the radio-log update to be processed; the flag must still be set
        // afterwards.
        Thread.sleep(500)
        assertTrue(eng.compromisedSamplingDetected)

        // Destroy must clear the service's engine reference, stop the engine, drop the state
        // observer and cancel the monitor job.
        controller.destroy()
        assertNull(service.engine)
        assertFalse(eng.running || eng.active || eng.state.hasObservers())
        assertTrue(eng.monitorJob!!.isCancelled)
    }

    @Test fun tlsTimingSamplesTheStandInInTheRunningService() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_PHONE_STATE)
        val controller = Robolectric.buildService(DetectionService::class.java).create()
        val tls = controller.get().engine!!.tlsTimingAnalyzer
        // Reads the private baseline list by reflection; the loop locks on the analyser each time
        // it checks the list.
        val baseline = TlsTimingAnalyzer::class.java.getDeclaredField("baseline").apply { isAccessible = true }.get(tls) as List<*>
        // Allows up to 20 s for the first handshake sample, polling every 100 ms.
        val end = System.currentTimeMillis() + 20_000
        while (synchronized(tls) { baseline.isEmpty() }) {
            assertTrue("no TLS handshake sample", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
        controller.destroy()
    }

    @Test fun bootStartsDetectionService() {
        // Delivered straight to onReceive, so any service start it made would be queued ahead of
        // the boot broadcast's.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED)) // other actions are ignored
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DetectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Exactly one service start, from the boot broadcast; the package-replaced intent started
        // none.
        assertNull(shadowOf(app).nextStartedService)
    }
}
