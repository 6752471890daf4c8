/*
 * Robolectric tests of MainActivity's dashboard and methods fragments while DetectionService runs.
 * setUp prepares the phone, feeds one registered LTE cell and marks the active network as
 * cellular. It then creates the service, which must publish sharedInstance. Tests post
 * DetectionSnapshot values to engine.state and read the fragments' bindings. They use waitFor for
 * background results and idle the main looper for posted work. tearDown destroys the service and
 * clears sharedInstance, so each test starts without an engine.
 */
package com.priretor

import android.Manifest
import android.content.*
import android.net.*
import android.os.*
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import app.diagnostics.RiskTier
import app.sharedInstance
import app.tasks2.TaskDispatcher
import app.ui.*
import com.priretor.models.*
import com.priretor.service.DetectionService
import com.priretor.storage.EventDatabase
import com.priretor.ui.MainActivity
import com.priretor.utils.TrustTierManager
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import kotlin.concurrent.thread

/** MainActivity's dashboard, methods and export screens, DetectionService running on a fed LTE cell. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<DetectionService>

    @Before fun setUp() {
        Stub.start()
        phone(app)
        val tm = app.getSystemService(TelephonyManager::class.java)
        // These cell values are the ones the network-info assertion expects; for example, a
        // bandwidth of 10000 kHz reads as 10 MHz.
        shadowOf(tm).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(12345).setTac(7).setPci(101)
                .setEarfcn(5230).setBandwidth(10000).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11).build()).build()))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) })
        service = Robolectric.buildService(DetectionService::class.java).create()
        // Every test reads the engine from sharedInstance, so the service's creation must set it.
        assertNotNull(sharedInstance)
    }

    /**
     * Clearing sharedInstance keeps one test's engine from reaching the next test.
     */
    @After fun tearDown() { service.destroy(); sharedInstance = null }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * idleFor also advances the main looper's clock by ms, so posts delayed up to that time run;
     * with 0, only work that is already due runs.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun color(id: Int) = app.getColor(id)

    @Test fun dashboardRendersEngineSnapshotsRingTimerAndBanner() {
        val f = main().supportFragmentManager.findFragmentById(R.id.fragment_container) as DashboardFragment
        val b = f.binding!!
        // The fed cell reaches the screen through the engine.
        waitFor { b.cellIdText.s == "12345" }
        assertEquals("Network      LTE (4G)\nMCC / MNC    310 / 260\nCell ID      12345\nTAC          7\nPCI / EARFCN 101 / 5230\n" +
            "Bandwidth    10 MHz\nSignal       -95 dBm\nRSRQ         -11 dB", b.networkInfo.s)
        // Only the count's shape is checked: digits, optionally followed by +digitsK, such as 12
        // or 12+3K.
        assertTrue(b.towerCountText.s.matches(Regex("\\d+(\\+\\d+K)?")))
        assertEquals("● —", b.motionText.s)
        assertEquals(color(R.color.muted), b.motionText.currentTextColor)
        assertEquals(View.VISIBLE, b.eventLogContainer.visibility)
        idle(1000)
        // After one simulated second, the timer shows the last round's time and a countdown
        // between 1 and 8 seconds.
        assertTrue(b.timer.s, b.timer.text.matches(Regex("Last: \\d\\d:\\d\\d:\\d\\d · Next in [1-8]s")))

        // Each threat level: texts, colours, ring, and the snapshot's anomalies in the event log, newest first.
        val engine = sharedInstance!!
        val cell = engine.lanreMex.currentCell
        // Cancelling the sampler's job stops engine rounds; the sleep and idle let a round already
        // in flight finish, so it cannot overwrite the snapshots posted below.
        engine.jitterSampler.job?.cancel() // no more engine rounds: the test posts snapshots
        Thread.sleep(200); idle()
        val levels = mapOf(
            ThreatLevel.NORMAL to listOf("SECURE", "All checks passing", "97%", R.color.threat_normal, 0.97f, "●"),
            ThreatLevel.ELEVATED to listOf("ELEVATED", "Monitoring anomaly", "82%", R.color.threat_elevated, 0.82f, "◉"),
            ThreatLevel.SUSPICIOUS to listOf("SUSPICIOUS", "Multiple indicators", "71%", R.color.threat_suspicious, 0.71f, "◉"),
            ThreatLevel.CRITICAL to listOf("CRITICAL", "Interception likely", "94%", R.color.threat_critical, 0.94f, "⦿"))
        val seen = listOf(AnomalyEvent(AnomalyType.UNKNOWN_CELL, 0.6, 1_000, "Tower 99 not in database"),
            AnomalyEvent(AnomalyType.SIGNAL_ANOMALY, 0.4, 61_000, "Signal -60 dBm"))
        // The expected times use the fragment's own formatter, so they match whatever zone and
        // pattern it applies.
        val times = seen.map { f.timeFormat.format(java.util.Date(it.timestampMs)) }
        for ((level, e) in levels) {
            // The label, subtitle and percent are asserted with no idling, so the state change
            // must reach the fragment at once; the ring is checked only after a simulated second.
            engine.state.value = DetectionSnapshot(level, activeAnomalies = seen, lastCellInfo = cell)
            assertEquals(e[0], b.statusLabel.s)
            assertEquals(e[1], b.statusSubtitle.s)
            assertEquals(e[2], b.percentText.s)
            val c = color(e[3] as Int)
            assertEquals(c, b.statusLabel.currentTextColor)
            idle(1000)
            assertEquals(c, b.statusRing.primaryColor)
            // The ring fill is the status colour with its alpha replaced by 38: the low 24 bits
            // are kept and 38 goes into the top byte, so 0xFF112233 becomes 0x26112233.
            assertEquals((c and 0xFFFFFF) or (38 shl 24), b.statusRing.fillColor)
            assertEquals(e[4] as Float, b.statusRing.progress, 0.001f)
            // The newer anomaly (61 000 ms) is listed before the older one (1 000 ms), and each
            // line starts with the level's symbol.
            assertEquals("${e[5]} ${times[1]}  Signal -60 dBm\n${e[5]} ${times[0]}  Tower 99 not in database", b.eventLogText.s)
        }
        engine.state.value = DetectionSnapshot(lastCellInfo = cell)
        // With no anomalies, the log shows a single line with the normal symbol and a time.
        assertTrue(b.eventLogText.s, b.eventLogText.s.matches(Regex("● \\d\\d:\\d\\d:\\d\\d  No anomalies detected")))

        // Compromised sampling reported: one trust check runs, the banner shows iff TIER_3.
        val assessment = TrustTierManager.assess(app)
        engine.compromisedSamplingDetected = true
        engine.state.value = DetectionSnapshot(lastCellInfo = cell)
        assertTrue(f.trustCheckStarted)
        val banner = "⛔ DEVICE COMPROMISED — " + assessment.warnings.firstOrNull()
        if (assessment.tier == RiskTier.TIER_3) waitFor { b.bannerText.s == banner }
        else { Thread.sleep(1500); idle() }
        assertEquals(assessment.tier == RiskTier.TIER_3, b.bannerView.visibility == View.VISIBLE)
        // A hooking framework in the call path always makes it TIER_3.
        val hooked = XposedHook.run { TrustTierManager.assess(app) }
        // TaskDispatcher kind 13 is run directly on the fragment inside the same block; its result
        // must show the banner with the hooked assessment's first warning.
        XposedHook.run { TaskDispatcher(13, f).run() }
        idle()
        assertEquals(View.VISIBLE, b.bannerView.visibility)
        assertEquals("⛔ DEVICE COMPROMISED — " + hooked.warnings.first(), b.bannerText.s)
    }

    private fun methods(main: MainActivity): DetectionFragment {
        // Clicking the methods navigation item replaces the fragment in fragment_container, and
        // idle runs that transaction.
        main.binding.navMethods.performClick()
        idle()
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container) as DetectionFragment
    }

    @Test fun methodsScreenShowsRowsCarrierTrustAndRunsUpdateAndCopy() {
        val main = main()
        val b = methods(main).binding!!
        val rows = listOf(b.wifiProbeRow, b.wifiTimingRow, b.btRangingRow, b.anchorFusionRow)
        fun col(id: Int) = rows.map { it.root.findViewById<TextView>(id) }
        assertEquals(listOf("◎", "◈", "◉", "◆"), col(R.id.stat_icon).map { it.s })
        assertEquals(listOf("WiFi Probe Analysis", "WiFi Timing", "Bluetooth Ranging", "Anchor Fusion"), col(R.id.stat_label).map { it.s })
        assertEquals(listOf(R.string.desc_wifi_probe, R.string.desc_wifi_timing, R.string.desc_bt_ranging, R.string.desc_anchor_fusion)
            .map { app.getString(it) }, col(R.id.stat_desc).map { it.s })
        assertEquals(listOf("FP: LOW", "FP: V.LOW", "FP: LOW", "FP: ZERO"), col(R.id.stat_fp).map { it.s })
        assertEquals(listOf(R.color.purple_accent, R.color.green_accent, R.color.purple_accent, R.color.green_accent).map(::color),
            col(R.id.stat_fp).map { it.currentTextColor })

        // Carrier panel from the registered network and the SIM, again when the view is created anew.
        waitFor { b.carrierNameText.s == "T-Mobile" && b.checks.text.isNotEmpty() }
        val f = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // Detaching and re-attaching with commitNow destroys and recreates the fragment's view, so
        // the carrier panel must fill a new binding again.
        main.supportFragmentManager.beginTransaction().detach(f).commitNow()
        main.supportFragmentManager.beginTransaction().attach(f).commitNow()
        val again = (f as DetectionFragment).binding!!
        waitFor { again.carrierNameText.s == "T-Mobile" }
        assertEquals("United States", again.carrierCcText.s)
        assertEquals("United States", again.simCountryText.s)
        assertEquals("HOME COUNTRY (United States)", again.lastGeoAssessment.s)
        assertEquals(color(R.color.red_alert), again.lastGeoAssessment.currentTextColor)

        // Device trust tier, as TrustTierManager assesses this machine.
        val a = TrustTierManager.assess(app)
        // Expected symbol and colour per tier; the !! fails the test for any tier missing from
        // this map.
        val (sym, c) = mapOf(RiskTier.TIER_1 to ("✓" to R.color.threat_normal), RiskTier.TIER_2 to ("⚠" to R.color.threat_elevated),
            RiskTier.TIER_3 to ("⛔" to R.color.threat_critical))[a.tier]!!
        assertEquals("$sym ${a.tier.label}", b.headline.s)
        assertEquals(color(c), b.headline.currentTextColor)
        assertEquals(a.checks.joinToString("\n", transform = CheckLineFormatter), b.checks.s)
        // Warnings, when present, follow the tier description after a blank line, each prefixed
        // with ⚠.
        assertEquals(a.tier.description + (if (a.warnings.isEmpty()) "" else "\n\n⚠ " + a.warnings.joinToString("\n⚠ ")), b.description.s)

        // Long press: forced update check (stand-in's update file).
        File(Stub.dir(), "update.json").writeText("""{"version_code":999999,"version_name":"9.9","download_url":"https://dl.example/p.apk"}""")
        // performLongClick returns true only when a long-click listener consumed the event.
        assertTrue(b.updateBtn.performLongClick())
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast())
        waitFor { ShadowToast.getTextOfLatestToast() == "Update available: v9.9" }
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://dl.example/p.apk", open.dataString)

        // Click copies the BSSIDs.
        b.updateBtn.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Five BSSIDs, 00:11:22:33:13:01 through :05, one per line.
        assertEquals((1..5).joinToString("\n") { "00:11:22:33:13:0$it" }, clip.getItemAt(0).text.let { "$it" })
        assertEquals(app.getString(R.string.action_update_bssids), ShadowToast.getTextOfLatestToast())
    }

    @Test fun exportButtonWritesEvidenceZipAndShowsResult() {
        // The insert runs on its own thread and is joined, so the event is stored before the
        // screen opens.
        thread { EventDatabase.get(app).detectionEventDao().insert(DetectionEvent(0, System.currentTimeMillis() - 1000, "ELEVATED", 40, "UNKNOWN_CELL", "x")) }.join()
        val main = main()
        val b = methods(main).binding!!
        b.exportButton.performClick()
        // Right after the click, the button is disabled and relabelled until the export finishes.
        assertFalse(b.exportButton.isEnabled)
        assertEquals("EXPORTING…", b.exportButton.s)
        waitFor { b.exportButton.isEnabled }
        assertEquals("EXPORT EVIDENCE", b.exportButton.s)
        // The status text gives the exported count and the zip path; the count must equal the
        // events plus the cells in the archive.
        val m = Regex("✓ Exported (\\d+) events → (.+)").matchEntire(b.exportStatus.text)
        assertNotNull(b.exportStatus.s, m)
        assertEquals(color(R.color.threat_normal), b.exportStatus.currentTextColor)
        assertEquals("Evidence exported to Downloads/PrireTor/", ShadowToast.getTextOfLatestToast())
        val zip = File(m!!.groupValues[2])
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PrireTor"), zip.parentFile)
        val files = unzip(zip)
        // Entry names are compared in archive order.
        assertEquals("manifest events cells known_towers silent_sms signature", files.keys.joinToString(" ") { it.removeSuffix(".json") })
        val (events, cells) = listOf("events.json", "cells.json").map { JSONArray(files[it]).length() }
        assertTrue(events >= 1)
        assertEquals(m.groupValues[1].toInt(), events + cells)
    }

    companion object {
        /** Permissions granted, no battery dialog, T-Mobile US SIM and network over LTE, a fresh event database. */
        fun phone(app: android.app.Application) {
            // Closes and clears the database singleton through reflection, so the next
            // EventDatabase.get opens a new instance.
            EventDatabase::class.java.getDeclaredField("INSTANCE").run { isAccessible = true; (get(null) as EventDatabase?)?.close(); set(null, null) }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
            // MCC 310 and MNC 260, the same as the fed LTE cell.
            tm.setNetworkOperator("310260")
            tm.setSimOperator("310260")
            tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        }

        /**
         * Maps each entry name to its content decoded as UTF-8, in archive order.
         */
        fun unzip(f: File): Map<String, String> = ZipFile(f).use { z ->
            z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().toString(Charsets.UTF_8) }
        }
    }
}

/**
 * Shorthand for a TextView's text as a String.
 */
private val TextView.s get() = text.toString()
/**
 * Reuses LicenseFlowTest's polling wait.
 */
private fun waitFor(done: () -> Boolean) = LicenseFlowTest.waitFor(done)

/** Stands in for a hooking framework: the trust check finds this class in its call stack. */
object XposedHook {
    // Only runs block; what matters is that this object's method is on the call stack while block
    // runs.
    fun <T> run(block: () -> T): T = block()
}
