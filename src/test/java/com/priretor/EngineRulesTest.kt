/*
 * Drives the detection engines with synthetic radio input under Robolectric and checks where each
 * rule fires and with what confidence. The cell tests push shadow cell lists through feed into the
 * one LanreMex built in setUp, and read results with detect, which always passes the same params.
 * The jamming tests step Robolectric's clock through an outage. The reauth, trace, radio-log and
 * jitter tests call their detectors directly, and the correlator tests score hand-made events.
 * Checks on stored cells poll the event database from a worker thread through waitFor. The jitter
 * test swaps the prober's global socket factory for a delaying one and restores it afterwards.
 */
package com.priretor

import android.Manifest
import android.telephony.CellInfo
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import com.priretor.models.AnomalyType.*
import com.priretor.models.ThreatLevel
import com.priretor.storage.EventDatabase
import detection.AnomalyCorrelator
import detection.JitterAnalyzer
import detection.NetworkTransitionCallback
import detection.TcpProber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import lanremex.JammingDetector
import lanremex.LanreMex
import lanremex.MotionAdjustedParams
import lanremex.ReauthDetector
import modem.RadioLogMonitor
import modem.TraceMonitor
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import javax.net.SocketFactory

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    /**
     * A getter, so every use reads the application that Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var tm: TelephonyManager
    private lateinit var mex: LanreMex
    /**
     * The same parameters go to every detect call, and the grace-period and threshold tests below
     * are timed against this object, so changing it moves where those tests expect a rule to fire.
     */
    private val params = MotionAdjustedParams(5, 50L, 1.0)

    /**
     * Grants the permissions before the engine is built and sets the operator to 310260 on LTE;
     * the MCC/MNC test treats this operator as home when a cell reports no MCC or MNC.
     */
    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        tm = app.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setNetworkOperator("310260")
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        mex = LanreMex(app)
    }

    /**
     * Builds one registered LTE cell in which only ci has to differ between calls; mcc and mnc may
     * be null, so the engine must fall back to the operator. With the defaults, lte(1501) is
     * stored under the key 310_260_1501_7 checked below.
     */
    private fun lte(ci: Int, rsrp: Int = -95, mcc: String? = "310", mnc: String? = "260", tac: Int = 7): CellInfo =
        CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCi(ci).setTac(tac).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build()

    /**
     * A registered GSM cell on the same network with LAC 7, used as the 2G counterpart to lte.
     */
    private fun gsm(cid: Int): CellInfo = CellInfoGsmBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setCid(cid).setLac(7).build()).build()

    /** Feeds the cells through the shadow TelephonyManager, as a poll would read them. */
    private fun feed(vararg cells: CellInfo) {
        // Reads the list back through allCellInfo, the same call a poll makes, so the engine gets
        // what the framework API returns.
        shadowOf(tm).setAllCellInfo(cells.toList())
        mex.processCellInfos(tm.allCellInfo)
    }

    /**
     * Keeps only events of one anomaly type, so each test asserts on that rule alone.
     */
    private fun List<AnomalyEvent>.of(t: AnomalyType) = filter { it.type == t }
    private fun detect() = mex.detectAnomalies(params)

    /**
     * Runs block on a new single-thread executor and waits for its result, so database calls leave
     * the test thread. The executor is shut down even when block throws, and the exception then
     * comes out of get.
     */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().let { ex ->
        try { ex.submit(block).get() } finally { ex.shutdown() }
    }

    /**
     * Checks cond on a worker thread every 20 ms and fails with the label once 5000 ms pass
     * without it becoming true; database writes land asynchronously, so assertions on them have to
     * wait.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!bg(cond)) { assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    // ── 1. Cell anomalies (LanreMex) ────────────────────────────────────────────

    @Test fun unknownCellOnlyAfterGracePeriod() {
        // The first sighting must not count as unknown. Only after the 80 ms sleep, which outlasts
        // the grace period, does a single UNKNOWN_CELL at 0.5 appear.
        feed(lte(1001))
        assertTrue(detect().of(UNKNOWN_CELL).isEmpty())
        Thread.sleep(80)
        assertEquals(0.5, detect().of(UNKNOWN_CELL).single().confidence, 1e-9)
    }

    @Test fun rapidCellChangesAtThreshold() {
        // Four distinct cells stay below the threshold; the fifth, 1105, is the change that brings
        // one RAPID_CELL_CHANGE at 0.5.
        for (ci in 1101..1104) feed(lte(ci))
        assertTrue(detect().of(RAPID_CELL_CHANGE).isEmpty())
        feed(lte(1105))
        assertEquals(0.5, detect().of(RAPID_CELL_CHANGE).single().confidence, 1e-9)
    }

    @Test fun gsmIsDowngrade() {
        // An LTE cell alone gives no downgrade; the move to a GSM cell after it gives one
        // DOWNGRADE_2G at 0.6.
        feed(lte(1201))
        assertTrue(detect().of(DOWNGRADE_2G).isEmpty())
        feed(gsm(1202))
        assertEquals(0.6, detect().of(DOWNGRADE_2G).single().confidence, 1e-9)
    }

    /**
     * Confidence grows with how far the carrier moves from home: a different MNC in the same MCC
     * gives 0.3, another country gives 0.5, and an unregistered MNC gives 0.9. Every step expects
     * exactly one event.
     */
    @Test fun mccMncAnomalies() {
        feed(lte(1301, mcc = null, mnc = null)) // MCC/MNC from the network operator: home 310/260
        assertTrue(detect().of(MCC_MNC_ANOMALY).isEmpty())
        feed(lte(1302, mnc = "410"))
        assertEquals(0.3, detect().of(MCC_MNC_ANOMALY).single().confidence, 1e-9)
        feed(lte(1303, mcc = "208", mnc = "01"))
        assertEquals(0.5, detect().of(MCC_MNC_ANOMALY).single().confidence, 1e-9)
        feed(lte(1304, mnc = "999")) // not a registered network: fake carrier
        assertEquals(0.9, detect().of(MCC_MNC_ANOMALY).single().confidence, 1e-9)
        // After the grace period, the cell on the fake carrier is reported as unknown at the
        // carrier's 0.9, not the plain 0.5 seen in the first test.
        Thread.sleep(80)
        assertEquals(0.9, detect().of(UNKNOWN_CELL).single().confidence, 1e-9)
        // Once the service state reports roaming, moving to a foreign carrier must give no carrier
        // anomaly.
        mex.processServiceState(ServiceStateBuilder.newBuilder().setRoaming(true).build())
        feed(lte(1305, mcc = "208", mnc = "01"))
        assertTrue("roaming suppresses a carrier change", detect().of(MCC_MNC_ANOMALY).isEmpty())
    }

    @Test fun strongSignalAboveMinus70() {
        // -70 dBm is the boundary and does not count; one dB stronger, -69, gives one
        // SIGNAL_ANOMALY at 0.4.
        feed(lte(1401, rsrp = -70))
        assertTrue(detect().of(SIGNAL_ANOMALY).isEmpty())
        feed(lte(1402, rsrp = -69))
        assertEquals(0.4, detect().of(SIGNAL_ANOMALY).single().confidence, 1e-9)
    }

    @Test fun learnedCellsAndChangesAreStored() {
        val db = EventDatabase.get(app)
        feed(lte(1501))
        // A first sighting creates the known cell with seenCount 1; feeding the same cell again
        // raises it to 2 rather than adding a row.
        waitFor("cell learned") { db.knownCellDao().get("310_260_1501_7")?.seenCount == 1 }
        feed(lte(1501))
        waitFor("seen again") { db.knownCellDao().get("310_260_1501_7")?.seenCount == 2 }
        // Moving to 1502 must store a cell event from 1501 to 1502 with type LTE.
        feed(lte(1502))
        waitFor("change stored") {
            db.cellEventDao().getRecent(500).any { it.fromCellKey == "310_260_1501_7" && it.toCellKey == "310_260_1502_7" && it.toCellType == "LTE" }
        }
        // Exactly one stored event ends at 1501, so only the first arrival is recorded and seeing
        // 1501 again added no change into the same cell.
        waitFor("no change for the same cell") { db.cellEventDao().getRecent(500).count { it.toCellKey == "310_260_1501_7" } == 1 }
    }

    // ── 2. Jamming (JammingDetector) ────────────────────────────────────────────

    private fun state(s: Int) = ServiceStateBuilder.newBuilder().setVoiceRegState(s).build()
    /**
     * A signal-strength update that holds one LTE reading at the given RSRP.
     */
    private fun strength(rsrp: Int) = SignalStrengthBuilder.newBuilder()
        .setCellSignalStrengths(listOf(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build()
    /**
     * A snapshot on one network and area that differs only by ci, so outage can choose whether the
     * tower changed.
     */
    private fun snap(ci: Long) = com.priretor.models.CellSnapshot("LTE", 310, 260, ci, 7)

    /** Strong signal on [from], instant loss, 5 s outage, service back; returns detect([to]). */
    private fun outage(j: JammingDetector, from: Long, to: Long): List<AnomalyEvent> {
        // Registers the starting tower so the detector has something to compare with after service
        // returns; the -80 dBm reading just before the loss is the strong signal.
        j.detect(snap(from))
        j.onSignalStrength(strength(-80))
        j.onServiceState(state(ServiceState.STATE_OUT_OF_SERVICE))
        // Advances Robolectric's clock, which the detector reads because the test instruments its
        // package, so the outage lasts 5 s without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        j.onServiceState(state(ServiceState.STATE_IN_SERVICE))
        return j.detect(snap(to))
    }

    @Config(instrumentedPackages = ["lanremex"]) // the detector's clock is Robolectric's
    @Test fun jammingPatternAndRepeats() {
        val j = JammingDetector(app)
        // Losing and regaining service on the same tower is not reported.
        assertTrue("same tower is not jamming", outage(j, 11, 11).isEmpty())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // One second later, the same outage followed by a move from 11 to 12 gives one jamming
        // event at 0.7.
        assertEquals(listOf(0.7), outage(j, 11, 12).of(JAMMING_DETECTED).map { it.confidence })
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // A repeat of the pattern is expected to return the earlier 0.7 event together with a new
        // one at 0.9, so confidence rises with repetition.
        assertEquals(listOf(0.7, 0.9), outage(j, 12, 13).of(JAMMING_DETECTED).map { it.confidence })
    }

    @Config(instrumentedPackages = ["lanremex"])
    @Test fun fadeJudgedOnReadingsBeforeTheLoss() {
        val j = JammingDetector(app)
        j.detect(snap(21))
        // Six steady -80 dBm readings come before the loss.
        repeat(6) { j.onSignalStrength(strength(-80)) } // steady until the loss
        j.onServiceState(state(ServiceState.STATE_OUT_OF_SERVICE))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        j.onServiceState(state(ServiceState.STATE_IN_SERVICE))
        // Readings falling from -85 to -97 in steps of 3 arrive only after service is back. The
        // expected 0.7 equals the steady case above, so they must not count as a fade before the
        // loss.
        for (r in -85 downTo -99 step 3) j.onSignalStrength(strength(r)) // weakening after service returned
        assertEquals(listOf(0.7), j.detect(snap(22)).of(JAMMING_DETECTED).map { it.confidence })
    }

    // ── 3. Reauth cycling (ReauthDetector) ─────────────────────────────────────

    @Test fun quickDropAndRestoreIsReauth() {
        val r = ReauthDetector(app)
        // The callback is bound to network id 1 and forwards loss and availability into r.
        val cb = NetworkTransitionCallback(1, r)
        cb.onLost(ShadowNetwork.newInstance(1))
        // A 30 ms gap between loss and return is short enough to count as a reauth, and it is a
        // single change, so no GUTI reallocation.
        Thread.sleep(30)
        cb.onAvailable(ShadowNetwork.newInstance(1))
        val e = r.detect()
        assertEquals(1, e.of(REAUTH_INFERRED).size)
        assertTrue(e.of(GUTI_REALLOC_INFERRED).isEmpty())
        // Setting the drop 2500 ms before the recorded restore makes the gap too long, and the
        // same detector then reports no reauth.
        r.lastDropMillis = r.restoredMillis - 2500 // slow restore is ordinary
        assertTrue(r.detect().of(REAUTH_INFERRED).isEmpty())
    }

    @Test fun threeChangesInThreeSecondsIsGutiRealloc() {
        val r = ReauthDetector(app)
        val cb = NetworkTransitionCallback(1, r)
        val net = ShadowNetwork.newInstance(1)
        val caps = ShadowNetworkCapabilities.newInstance()
        // A restore with its capability update counts once; capability updates alone not at all.
        cb.onAvailable(net); cb.onCapabilitiesChanged(net, caps)
        // The second restore, followed by two capability updates, still adds only one change, so
        // two changes give no GUTI reallocation.
        cb.onAvailable(net); cb.onCapabilitiesChanged(net, caps); cb.onCapabilitiesChanged(net, caps)
        assertTrue(r.detect().of(GUTI_REALLOC_INFERRED).isEmpty())
        // The third restore completes the pattern, and the expected confidence is 3/9, about
        // 0.333.
        cb.onAvailable(net)
        assertEquals(3.0 / 9, r.detect().of(GUTI_REALLOC_INFERRED).single().confidence, 1e-9)
    }

    // ── 4. Modem traces and radio log (TraceMonitor, RadioLogMonitor) ──────────

    @Test fun traceMarkerSplitAcrossTwoReadsIsFound() {
        // scanBuffer returns a pair whose second element holds the bytes to carry into the next
        // read; here that is the text after the NUL, which ends partway through the marker.
        val t = TraceMonitor()
        val carry = t.scanBuffer("\u0000rrc: identity req".toByteArray()).second
        assertEquals("rrc: identity req", String(carry))
        // Putting the carry in front of the next read joins the marker into identity request,
        // which records an emit time under that key.
        t.scanBuffer(carry + "uest sent\u0000".toByteArray())
        assertTrue(t.lastEmitMs.containsKey("identity request"))
    }

    @Test fun modemCellChangeOnlyBetweenResolvedCells() {
        val m = RadioLogMonitor()
        val seen = ArrayList<AnomalyEvent>()
        // An unconfined collector runs inline with each emission, so every event from handleLine
        // is already in seen when the call returns.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { m.anomalyFlow.collect { seen.add(it) } }
        // The first line makes the unresolved sentinel id the current cell; moving from it to a
        // real cell must not be reported.
        m.handleLine("+ECELL=1,act=7,arfcn=1850,cid=0FFFFFFF")
        m.handleLine("+ECELL=1,act=7,arfcn=1850,cid=6BB02614")
        assertTrue("a change from the unresolved sentinel cell is none", seen.isEmpty())
        // Between two resolved cells one CELL_CHANGE is emitted. Its description ends with
        // cid/arfcn/act of the old and new cell in parentheses, which the assertion cuts out.
        m.handleLine("+ECELL=1,act=7,arfcn=1850,cid=6BB02615")
        assertEquals("6BB02614/1850/7 → 6BB02615/1850/7", seen.single { it.type == CELL_CHANGE }.description.substringAfter("(").dropLast(1))
        job.cancel()
    }

    // ── 5. Jitter baseline shift (JitterAnalyzer) ──────────────────────────────

    @Volatile private var rttMs = 0L

    /**
     * Each socket connects by sleeping rttMs, so every probe appears to take that long; rttMs is
     * volatile so that a value set here is seen by probes on other threads. Every other
     * createSocket overload throws, so only the no-argument one is expected to be used.
     */
    private val sleepyFactory = object : SocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress?, timeout: Int) = Thread.sleep(rttMs)
        }
        override fun createSocket(h: String?, p: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(h: String?, p: Int, la: InetAddress?, lp: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(h: InetAddress?, p: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(h: InetAddress?, p: Int, la: InetAddress?, lp: Int): Socket = throw UnsupportedOperationException()
    }

    @Test fun sustainedBaselineShiftIsJitterShift() {
        // The prober's factory is global, so the previous one is saved here and put back in
        // finally.
        val saved = TcpProber.socketFactory
        TcpProber.socketFactory = sleepyFactory
        try {
            val ja = JitterAnalyzer()
            // Keeps only the sustained-shift events and ignores any other JITTER_SHIFT details.
            fun shift() = ja.detectAnomalies().of(JITTER_SHIFT).filter { it.details.startsWith("Sustained correlated shift") }
            // Varied baseline (5..14 ms) so one slow round cannot pass for a shift; then steady samples
            runBlocking { repeat(80 + 9) { rttMs = 5L + it % 4 * 3; ja.probeRound() } }
            // The baseline rounds cycle rttMs through 5, 8, 11 and 14 ms over 89 rounds, and three
            // checks on that steady state must find no shift.
            repeat(3) { assertTrue("no shift without a change", shift().isEmpty()) }
            // Nine rounds at 60, 63, 66 and 69 ms follow. The first two checks still find nothing
            // and the third reports one shift at 0.8, so the shift has to be seen on three
            // successive calls.
            runBlocking { repeat(9) { rttMs = 60L + it % 4 * 3; ja.probeRound() } }
            assertTrue(shift().isEmpty())
            assertTrue("needs 3 sustained readings", shift().isEmpty())
            assertEquals(0.8, shift().single().confidence, 1e-9)
        } finally {
            TcpProber.socketFactory = saved
        }
    }

    // ── 6. Correlator thresholds (AnomalyCorrelator) ───────────────────────────

    private fun ev(t: AnomalyType, c: Double) = AnomalyEvent(t, c)

    @Test fun singleTypeCapsAndSignallingGate() {
        // Two events of one type are capped at 65 however high they are, while one NAS identity
        // request alone keeps its 0.9 as 90.
        assertEquals(65, AnomalyCorrelator.combinedConfidence(listOf(ev(MCC_MNC_ANOMALY, 0.9), ev(MCC_MNC_ANOMALY, 0.95))))
        assertEquals(90, AnomalyCorrelator.combinedConfidence(listOf(ev(NAS_IDENTITY_REQUEST, 0.9))))
        // UNKNOWN_CELL and DOWNGRADE_2G at 0.9 each score 0 and stay NORMAL, since no signalling
        // type such as NAS_REJECT is present to open the gate.
        val none = AnomalyCorrelator().correlate(listOf(ev(UNKNOWN_CELL, 0.9), ev(DOWNGRADE_2G, 0.9)))
        assertEquals(0, none.confidence); assertEquals(ThreatLevel.NORMAL, none.threatLevel)
        // One jamming event at full confidence is capped at 65, which maps to ELEVATED.
        val jam = AnomalyCorrelator().correlate(listOf(ev(JAMMING_DETECTED, 1.0)))
        assertEquals(65, jam.confidence); assertEquals(ThreatLevel.ELEVATED, jam.threatLevel)
        // With NAS_REJECT present, the 0.9 and the 0.9 combine to 81, which maps to SUSPICIOUS.
        val sig = AnomalyCorrelator().correlate(listOf(ev(NAS_REJECT, 0.9), ev(UNKNOWN_CELL, 0.9)))
        assertEquals(81, sig.confidence); assertEquals(ThreatLevel.SUSPICIOUS, sig.threatLevel)
    }

    @Test fun typeDiversityReachesCritical() {
        // Two different types push the score past 100; it is reported as 100 and CRITICAL.
        val r = AnomalyCorrelator().correlate(listOf(ev(JAMMING_DETECTED, 0.7), ev(DOWNGRADE_2G, 0.6)))
        assertEquals(100, r.confidence) // (1 - 0.37 * 0.52) * ln 3 * 1.5 > 1
        assertEquals(ThreatLevel.CRITICAL, r.threatLevel)
    }
}
