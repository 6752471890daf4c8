/*
 * Drives DetectionService's engine end to end. Cells set on the shadow TelephonyManager reach
 * LanreMex's registered callback, which stores cell changes in EventDatabase. feed waits for each
 * stored change. round runs one analysis by hand and reads one anomaly's confidence from the
 * posted snapshot. ShadowSystemClock advances move past the grace period and out of the change
 * windows.
 */
package com.priretor

import android.Manifest.permission.*
import android.app.NotificationManager
import android.hardware.Sensor
import android.os.Looper
import android.telephony.ServiceState
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import com.priretor.models.AnomalyType
import com.priretor.models.AnomalyType.*
import com.priretor.models.ThreatLevel
import com.priretor.service.DetectionService
import com.priretor.storage.EventDatabase
import detection.DetectionEngine
import lanremex.MotionState
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.time.Duration
import java.util.concurrent.Executors

/** DetectionService's engine fed with cells by the shadow TelephonyManager, through LanreMex's registered TelephonyCallback. */
@RunWith(RobolectricTestRunner::class)
// One clock for LanreMex (grace period, change window) and the engine (correlation window): Robolectric's
@Config(instrumentedPackages = ["lanremex", "detection"])
class EngineFeedTest {
    companion object {
        /**
         * Stub.start runs once for the class, before any test.
         */
        @BeforeClass @JvmStatic fun stub() = Stub.start()
    }
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = EventDatabase.get(app)
    private lateinit var tm: TelephonyManager
    private lateinit var eng: DetectionEngine

    private fun lte(ci: Int, rsrp: Int = -95, mnc: String = "260"): CellInfo =
        CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc(mnc).setCi(ci).setTac(7).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build()

    private fun gsm(cid: Int): CellInfo = CellInfoGsmBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setCid(cid).setLac(7).build()).build()

    /**
     * Runs block on a fresh single thread and waits for it, so the database queries run off the
     * main thread; the executor is shut down every time.
     */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().let { ex ->
        try { ex.submit(block).get() } finally { ex.shutdown() }
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds and fails the test with what on timeout.
        while (!bg(cond)) { assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    /** setAllCellInfo calls the registered CellInfoListener; waits until LanreMex has recorded the change. */
    private fun feed(cell: CellInfo, key: String) {
        shadowOf(tm).setAllCellInfo(listOf(cell))
        // The change is keyed MCC_MNC_CI_TAC, so CI 2001 with TAC 7 gives 310_260_2001_7; only the
        // 50 newest cell events are searched.
        waitFor("change to $key") { db.cellEventDao().getRecent(50).any { it.toCellKey == key } }
    }

    /** One detection round as the engine's 2 s loop runs it; the confidence of [t] in the posted snapshot. */
    private fun round(t: AnomalyType): Double? {
        eng.analyze()
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the snapshot holds no anomaly of that type.
        return eng.state.value!!.activeAnomalies.firstOrNull { it.type == t }?.confidence
    }

    private fun expect(t: AnomalyType, confidence: Double) {
        val end = System.currentTimeMillis() + 10_000
        // Rounds repeat until the anomaly appears, then one more round supplies the confidence
        // that is compared.
        while (round(t) == null) { assertTrue("no $t in snapshot", System.currentTimeMillis() < end); Thread.sleep(50) }
        assertEquals(confidence, round(t)!!, 1e-9)
    }

    @Test fun cellFeedEndsInAnomaliesAndEvents() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_PHONE_STATE)
        tm = app.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setNetworkOperator("310260")
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        val controller = Robolectric.buildService(DetectionService::class.java).create()
        eng = controller.get().engine!!
        assertNotNull(eng.lanreMex.telephonyCallback)

        // Unknown cell: silent through the 300 s grace period (device still), then reported.
        feed(lte(2001), "310_260_2001_7")
        assertNull(round(UNKNOWN_CELL))
        // 299 simulated seconds keep the cell silent; two more, 301 in all, pass the 300 s grace
        // period.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(299))
        assertNull(round(UNKNOWN_CELL))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        expect(UNKNOWN_CELL, 0.5)

        // Five changes within 60 s (the first cell's change is 301 s old).
        for (ci in 2002..2005) feed(lte(ci), "310_260_${ci}_7")
        // Only four changes fall inside the 60 s window here, since 2001's change is 301 s old;
        // the fifth, to 2006, brings RAPID_CELL_CHANGE.
        assertNull(round(RAPID_CELL_CHANGE))
        feed(lte(2006), "310_260_2006_7")
        expect(RAPID_CELL_CHANGE, 0.5)

        // An RSRP of -60 dBm, well above the -95 of the earlier cells, scores SIGNAL_ANOMALY at
        // 0.4.
        feed(lte(2007, rsrp = -60), "310_260_2007_7")
        expect(SIGNAL_ANOMALY, 0.4)
        // A GSM cell after LTE cells is a drop to 2G; its key uses CID and LAC in place of CI and
        // TAC.
        feed(gsm(2008), "310_260_2008_7")
        expect(DOWNGRADE_2G, 0.6)
        feed(lte(2009, mnc = "410"), "310_410_2009_7") // home carrier is 310/260 (first cell)
        expect(MCC_MNC_ANOMALY, 0.3)

        val all = listOf(UNKNOWN_CELL, RAPID_CELL_CHANGE, SIGNAL_ANOMALY, DOWNGRADE_2G, MCC_MNC_ANOMALY).map { it.name }
        // Each stored event lists its types comma-separated; all five must appear across the 100
        // newest events.
        waitFor("events stored") {
            db.detectionEventDao().getRecent(100).flatMap { it.anomalyTypes.split(",") }.containsAll(all)
        }

        // Walking-level shaking after those cell changes: the cell vote makes it driving.
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Fifty readings alternating 9 and 11 on the x axis give walking-level variation; the
        // recent cell changes tip the motion state to DRIVING.
        repeat(50) { i -> eng.motionDetector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(acc)
            .setValues(floatArrayOf(if (i % 2 == 0) 9f else 11f, 0f, 0f)).build()) }
        assertEquals(MotionState.DRIVING, eng.motionDetector.state)
        controller.destroy()
    }

    @Test fun outageScoredWhenServiceReturnsWhileTheLoopRuns() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_PHONE_STATE)
        tm = app.getSystemService(TelephonyManager::class.java)
        val controller = Robolectric.buildService(DetectionService::class.java).create()
        eng = controller.get().engine!!
        fun state(s: Int) = ServiceStateBuilder.newBuilder().setVoiceRegState(s).build()
        // Signal and service state are set before the first cell, so the outage below starts from
        // in-service at -81 dBm.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
            .setCellSignalStrengths(listOf(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-81).build())).build())
        shadowOf(tm).setServiceState(state(ServiceState.STATE_IN_SERVICE))
        feed(lte(3001, rsrp = -81), "310_260_3001_7")
        // The result of this first round is ignored; it runs one jamming check while service is
        // up.
        round(JAMMING_DETECTED)
        shadowOf(tm).setServiceState(state(ServiceState.STATE_OUT_OF_SERVICE))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2500) // the engine's 2 s loop runs a round during the outage
        // Five simulated seconds give the outage a duration before service returns.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        shadowOf(tm).setServiceState(state(ServiceState.STATE_IN_SERVICE))
        // Service comes back together with a switch to a GSM cell; the test expects
        // JAMMING_DETECTED at 0.7 and the CRITICAL level.
        feed(gsm(3002), "310_260_3002_7")
        expect(JAMMING_DETECTED, 0.7)
        assertEquals(ThreatLevel.CRITICAL, eng.state.value!!.threatLevel)
        // A notification with id 2001 must have been posted by then.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2001))
        controller.destroy()
    }
}
