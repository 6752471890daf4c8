/*
 * Checks the event list, the event detail sheet, the cell map and the tower lookup behind the map,
 * all running under Robolectric against stored events and shadowed telephony. setUp clears the
 * event database singleton and the tower database state so that each test starts empty, and
 * tearDown drops the shared engine. The event tests insert rows on a worker thread, start
 * MainActivity, open the list through its nav button and wait until the adapter, the summary and
 * the empty state agree before asserting. The map test starts the detection service and steps the
 * main looper to drive its 5 s refresh.
 */
package com.priretor

import android.Manifest.permission.*
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.os.Looper
import android.os.PowerManager
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.renralix.CellTowerDatabase
import app.sharedInstance
import app.ui.*
import com.priretor.models.AnomalyType
import com.priretor.models.DetectionEvent
import com.priretor.service.DetectionService
import com.priretor.storage.EventDatabase
import com.priretor.ui.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/** Issue 7: event list, event detail sheet, cell map, and the tower lookup behind the map. */
@RunWith(RobolectricTestRunner::class)
class EventsMapTest {
    companion object {
        @BeforeClass @JvmStatic fun stub() = Stub.start()
    }
    /**
     * Getters, so each use sees the current test's application and a DAO from whichever database
     * exists after setUp.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = EventDatabase.get(app).detectionEventDao()
    private val tm get() = app.getSystemService(TelephonyManager::class.java)

    /**
     * Nulls the private INSTANCE field by reflection so the next EventDatabase.get builds a fresh
     * database. It also clears the tower helper and the ready flag so the lookup test sees them
     * set again, then grants permissions and the battery exemption before anything starts.
     */
    @Before fun setUp() {
        // Singletons outlive a test; each test gets its own database files.
        EventDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        CellTowerDatabase.dbHelper = null; CellTowerDatabase.ready = false
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE, POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /**
     * The map test takes its engine from sharedInstance after creating the service; clearing it
     * keeps a later test from picking up this test's engine.
     */
    @After fun tearDown() { sharedInstance = null }

    /**
     * Runs the main looper through ms of virtual time and executes posted work that comes due;
     * with 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun color(id: Int) = app.getColor(id)
    /**
     * The same one-off worker pattern as in the engine tests, so DAO calls stay off the main
     * thread.
     */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().let { ex ->
        try { ex.submit(block).get() } finally { ex.shutdown() }
    }

    // ── Event list / detail ─────────────────────────────────────────────────────

    private val t0 = 1_700_000_000_000L
    /**
     * The timestamps descend from jam to cell to jit, which fixes the list order whatever the
     * insert order. cell carries two types and a cell key, and jit has level NONE plus jitter
     * figures.
     */
    private val jam = DetectionEvent(0, t0 + 3000, "CRITICAL", 90, "JAMMING_DETECTED", "Signal jammed")
    private val cell = DetectionEvent(0, t0 + 2000, "SUSPICIOUS", 70, "UNKNOWN_CELL,RAPID_CELL_CHANGE", "Tower 999 unknown", "262_1_999_12345")
    private val jit = DetectionEvent(0, t0 + 1000, "NONE", 40, "JITTER_SHIFT", "Latency shift", jitterMeanMs = 12.345, jitterStdDev = 1.5)

    /**
     * Inserts on a worker thread and returns only when all rows are written.
     */
    private fun insert(vararg e: DetectionEvent) = bg { e.forEach { dao.insert(it) } }

    private lateinit var main: MainActivity
    /**
     * Builds MainActivity through its whole lifecycle and keeps it in main for the other helpers.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main = it }
    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /** Presses the Events button and waits until the list has loaded [n] events. */
    private fun openEvents(n: Int): EventListFragment {
        // Waits until the view exists, the adapter holds n items, the summary starts with n, and
        // the empty state matches whether n is zero; idle(50) then lets the remaining UI work run.
        main.binding.navEvents.performClick(); idle()
        val f = shown() as EventListFragment
        LicenseFlowTest.waitFor { f.view != null && list(f).adapter?.itemCount == n && f.tv(R.id.summary).text.startsWith("$n event")
            && f.tv(R.id.emptyState).visibility == (if (n == 0) View.VISIBLE else View.GONE) }
        idle(50)
        return f
    }
    private fun list(f: EventListFragment) = f.requireView().findViewById<RecyclerView>(R.id.eventList)
    private fun EventListFragment.tv(id: Int) = requireView().findViewById<TextView>(id)
    /**
     * View holders of the rows attached to the RecyclerView, from top to bottom.
     */
    private fun rows(f: EventListFragment) = list(f).let { rv -> (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as EventViewHolder } }
    /**
     * Clicks a chip, lets the filter run, and returns the summary text with the filtered count.
     */
    private fun chip(f: EventListFragment, id: Int): String { f.tv(id).performClick(); idle(50); return f.tv(R.id.summary).text.toString() }

    @Test fun eventListShowsStoredEventsEmptyStateAndChips() {
        start()
        // With no events the list is hidden and the empty state is shown.
        var f = openEvents(0)
        assertEquals("0 events", f.tv(R.id.summary).text.toString())
        assertEquals(View.VISIBLE, f.tv(R.id.emptyState).visibility)
        assertEquals(View.GONE, list(f).visibility)

        // Inserted in an order that differs from the displayed one.
        insert(jit, jam, cell)
        f = openEvents(3)
        assertEquals(View.GONE, f.tv(R.id.emptyState).visibility)
        assertEquals(View.VISIBLE, list(f).visibility)
        val r = rows(f)
        // Rows are newest first. The NONE level of the jitter event is shown as NORMAL in the
        // normal text colour, while its row background uses the normal threat colour.
        assertEquals(listOf("JAMMING", "CELL", "JITTER"), r.map { it.typeText.text.toString() })
        assertEquals(listOf("CRITICAL", "SUSPICIOUS", "NORMAL"), r.map { it.levelText.text.toString() })
        assertEquals(listOf(R.color.threat_critical, R.color.threat_suspicious, R.color.text_normal).map(::color), r.map { it.levelText.currentTextColor })
        assertEquals(color(R.color.threat_normal), (r[2].itemRoot.background as GradientDrawable).color!!.defaultColor)
        assertEquals(listOf("Signal jammed", "Tower 999 unknown", "Latency shift"), r.map { it.descText.text.toString() })
        // The second line puts the cell key or the jitter figures before the confidence; 12.345 ms
        // is shown rounded to 12.3.
        assertEquals(listOf("Confidence: 90%", "Cell: 262_1_999_12345 | Confidence: 70%", "Jitter: 12.3ms (σ=1.5) | Confidence: 40%"),
            r.map { it.cellText.text.toString() })
        // The row time is HH:mm:ss in the default locale, with no date.
        assertEquals(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(jam.timestampMs)), r[0].timeText.text.toString())

        // Chips: the pressed one takes the selected colours, the others the unselected ones.
        assertEquals("1 event", chip(f, R.id.filterJamming))
        assertEquals("JAMMING", rows(f).single().typeText.text.toString())
        // The pressed chip gets a plain colour background, and the unselected ones keep the
        // bg_chip drawable.
        assertEquals(color(R.color.chip_selected_bg), (f.tv(R.id.filterJamming).background as ColorDrawable).color)
        assertEquals(color(R.color.chip_selected_text), f.tv(R.id.filterJamming).currentTextColor)
        for (id in listOf(R.id.filterAll, R.id.filterCarrier, R.id.filterCell, R.id.filterJitter)) {
            assertEquals(color(R.color.chip_unselected_text), f.tv(id).currentTextColor)
            assertEquals(R.drawable.bg_chip, shadowOf(f.tv(id).background).createdFromResId)
        }
        // No event has a carrier type, so this chip empties the list and shows the empty state;
        // All brings back all three.
        assertEquals("0 events", chip(f, R.id.filterCarrier))
        assertEquals(View.VISIBLE, f.tv(R.id.emptyState).visibility)
        assertEquals(View.GONE, list(f).visibility)
        assertEquals("3 events", chip(f, R.id.filterAll))
        assertEquals(View.GONE, f.tv(R.id.emptyState).visibility)
    }

    @Test fun detailSheetShowsEventAndDeleteRemovesIt() {
        insert(jit, jam, cell)
        start()
        val f = openEvents(3)
        // Row 1 is the cell event, and its action button opens the detail sheet under the tag
        // event_detail.
        rows(f)[1].actionButton.performClick(); idle()
        val sheet = main.supportFragmentManager.findFragmentByTag("event_detail") as EventDetailSheet
        val v = sheet.requireView()
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        // The title joins the types with a comma and a space, while the details keep the raw comma
        // list.
        assertEquals("UNKNOWN_CELL, RAPID_CELL_CHANGE", text(R.id.sheetTitle))
        assertEquals("SUSPICIOUS", text(R.id.sheetLevel))
        assertEquals(color(R.color.threat_suspicious), v.findViewById<TextView>(R.id.sheetLevel).currentTextColor)
        assertEquals("Tower 999 unknown", text(R.id.sheetDescription))
        // Unlike the row, the detail time includes the date.
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(cell.timestampMs))
        assertEquals("Time: $time\nConfidence: 70%\nAnomalies: UNKNOWN_CELL,RAPID_CELL_CHANGE\nCell: 262_1_999_12345", text(R.id.sheetDetails))

        // Delete must remove the event from storage and from the list, close the sheet and update
        // the summary; the DAO read checks storage directly.
        v.findViewById<View>(R.id.sheetDelete).performClick()
        LicenseFlowTest.waitFor { list(f).adapter!!.itemCount == 2 }
        idle(50)
        assertNull(main.supportFragmentManager.findFragmentByTag("event_detail"))
        assertEquals("2 events", f.tv(R.id.summary).text.toString())
        assertEquals(listOf("JAMMING", "JITTER"), rows(f).map { it.typeText.text.toString() })
        assertEquals(listOf("Signal jammed", "Latency shift"), bg { dao.getRecent(10) }.map { it.description })

        // The jitter event's sheet lists its jitter figures and no cell.
        rows(f)[1].actionButton.performClick(); idle()
        // After the deletion, row 1 is the jitter event; its sheet shows NORMAL and ends with the
        // jitter figures, with no Cell line.
        val jv = (main.supportFragmentManager.findFragmentByTag("event_detail") as EventDetailSheet).requireView()
        assertEquals("NORMAL", jv.findViewById<TextView>(R.id.sheetLevel).text.toString())
        assertTrue(jv.findViewById<TextView>(R.id.sheetDetails).text.endsWith("Anomalies: JITTER_SHIFT\nJitter: 12.3 ms (σ=1.5)"))
    }

    @Test fun filterChipsKeepTheirAnomalyTypes() {
        // One event per anomaly type name, plus one that combines jamming and cell change; each
        // description equals its type string, so the kept sets can be compared by description.
        val types = AnomalyType.values().map { it.name } + "JAMMING_DETECTED,CELL_CHANGE"
        // Timestamps t0 plus the index keep every event distinct and ordered.
        insert(*types.mapIndexed { i, t -> DetectionEvent(0, t0 + i, "NONE", 50, t, t) }.toTypedArray())
        start()
        val f = openEvents(types.size)
        // Applies a chip and returns the descriptions the adapter keeps.
        fun kept(id: Int): Set<String> { chip(f, id); return (list(f).adapter as EventAdapter).events.map { it.description }.toSet() }
        // The combined event is kept by both the Cell and the Jamming chip, so a chip keeps an
        // event when any of its types belongs to that chip.
        assertEquals(setOf("UNKNOWN_CELL", "CELL_CHANGE", "RAPID_CELL_CHANGE", "DOWNGRADE_2G", "JAMMING_DETECTED,CELL_CHANGE"), kept(R.id.filterCell))
        assertEquals(setOf("JITTER_SHIFT", "REAUTH_INFERRED", "GUTI_REALLOC_INFERRED", "TAU_INFERRED"), kept(R.id.filterJitter))
        assertEquals(setOf("JAMMING_DETECTED", "JAMMING_DETECTED,CELL_CHANGE"), kept(R.id.filterJamming))
        assertEquals(setOf("MCC_MNC_ANOMALY", "SIGNAL_ANOMALY"), kept(R.id.filterCarrier))
        assertEquals(types.toSet(), kept(R.id.filterAll))
    }

    // ── Cell map ────────────────────────────────────────────────────────────────

    private fun lte(ci: Int, tac: Int): CellInfo = CellInfoLteBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(ci).setTac(tac).build())
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()

    /**
     * Creating DetectionService starts the engine, whose poll reads the shadow cell list set just
     * before.
     */
    @Test fun cellMapPlacesServingTowerCentersAndRefreshesEvery5s() {
        // This serving cell is the one the lookup test finds exactly at 52.52, 13.405.
        shadowOf(tm).setAllCellInfo(listOf(lte(1234567, 12345)))
        val service = Robolectric.buildService(DetectionService::class.java).create()
        try {
            val engine = sharedInstance!!
            // Waits until the engine has taken the cell as current, before the map reads it.
            LicenseFlowTest.waitFor { engine.lanreMex.currentCell?.cellId == 1234567L }
            start().binding.navMap.performClick(); idle()
            val v = (shown() as CellMapFragment).requireView()
            val info = v.findViewById<TextView>(R.id.towerInfo)
            val motion = v.findViewById<TextView>(R.id.motionLabel)
            val map = v.findViewById<MapView>(R.id.mapView)
            fun marker() = map.overlays.filterIsInstance<Marker>().single()
            assertEquals("✓ LTE Telekom — CID 1234567", info.text.toString())
            assertEquals(52.52, marker().position.latitude, 1e-9)
            assertEquals(13.405, marker().position.longitude, 1e-9)
            assertEquals("LTE — Telekom", marker().title)
            assertEquals("CID: 1234567 | LAC: 12345\nMCC: 262 MNC: 1\nSignal: -95 dBm\n✓ Trusted", marker().snippet)
            // A known tower gets a green marker and a trusted snippet, and with no motion yet the
            // label shows a dash.
            assertEquals(0xFF4CAF50.toInt(), (marker().icon as GradientDrawable).color!!.defaultColor)
            assertEquals("● —", motion.text.toString())
            assertEquals(color(R.color.text_secondary), motion.currentTextColor)

            // Center button: back on the tower after the map was moved away.
            map.controller.setCenter(GeoPoint(10.0, 10.0)); idle(50)
            // The center button must bring the map back to the tower after it was panned to 10,
            // 10.
            v.findViewById<View>(R.id.centerButton).performClick(); idle(50)
            assertEquals(52.52, map.mapCenter.latitude, 1e-3)
            assertEquals(13.405, map.mapCenter.longitude, 1e-3)

            // A new serving cell unknown to the tower database (its LAC is known) and strong motion:
            // shown at the next 5 s refresh, placed at the LAC average, marked untrusted.
            shadowOf(tm).setAllCellInfo(listOf(lte(7654321, 12345)))
            // Hands the new cell straight to the engine instead of waiting for a poll.
            engine.lanreMex.processCellInfos(tm.allCellInfo)
            val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
            // Fifty accelerometer samples alternating 0 and 12 on the x axis are strong motion,
            // expected to read as DRIVING.
            repeat(50) { i -> engine.motionDetector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(acc)
                .setTimestamp(i.toLong()).setValues(floatArrayOf(if (i % 2 == 0) 0f else 12f, 0f, 0f)).build()) }
            // 4000 ms is still before the next refresh, so the old tower text stays; 1100 ms more
            // passes the 5 s mark and the new cell appears.
            idle(4000)
            assertEquals("✓ LTE Telekom — CID 1234567", info.text.toString())
            idle(1100)
            assertEquals("⚠ LTE Telekom — CID 7654321", info.text.toString())
            // The average of the three towers in area 12345 is exactly 52.52, 13.405, so the
            // untrusted red marker lands where the known tower was.
            assertEquals(52.52, marker().position.latitude, 1e-9)
            assertEquals(13.405, marker().position.longitude, 1e-9)
            assertTrue(marker().snippet.endsWith("⚠ Unknown — not in global database"))
            assertEquals(0xFFFF5252.toInt(), (marker().icon as GradientDrawable).color!!.defaultColor)
            assertEquals("● DRIVING", motion.text.toString())
            assertEquals(color(R.color.accent_blue), motion.currentTextColor)

            // A tower in an unknown area with no location fix has no position.
            shadowOf(tm).setAllCellInfo(listOf(lte(5555, 999)))
            // Area 999 has no towers in the database and no location fix is set, so the tower
            // cannot be placed.
            engine.lanreMex.processCellInfos(tm.allCellInfo)
            // A full 5 s covers the next refresh.
            idle(5000)
            assertEquals("Tower position unknown", info.text.toString())
        } finally { service.destroy() }
    }

    // ── Tower lookup: exact cell, then LAC average, then not found ──────────────

    @Test fun towerLookupFallsBackFromCellToLacAverage() {
        // An exact match on MCC, MNC, LAC and cell id returns the stored coordinates, here in
        // three different areas.
        val exact = CellTowerDatabase.lookup(app, 262, 1, 12345, 1234567)
        assertEquals(listOf(true, "opencellid"), listOf(exact.found, exact.source))
        assertEquals(52.52, exact.lat!!, 1e-9); assertEquals(13.405, exact.lon!!, 1e-9)
        val london = CellTowerDatabase.lookup(app, 234, 15, 2100, 5432101)
        assertEquals(51.5074, london.lat!!, 1e-9); assertEquals(-0.1278, london.lon!!, 1e-9)
        val ny = CellTowerDatabase.lookup(app, 310, 260, 40495, 20001)
        assertEquals(40.7128, ny.lat!!, 1e-9); assertEquals(-74.006, ny.lon!!, 1e-9)

        // Unknown cell in a known area: no exact hit, the area average of its 3 towers.
        val miss = CellTowerDatabase.lookup(app, 262, 1, 12345, 7654321)
        // For an unknown cell id, lookup reports not found with no coordinates; lookupByLac then
        // averages the towers in the area and names their count in the source.
        assertEquals(listOf(false, null, null, "not_found"), listOf(miss.found, miss.lat, miss.lon, miss.source))
        val area = CellTowerDatabase.lookupByLac(app, 262, 1, 12345)
        assertEquals(listOf(true, "tac_approximate (3 towers)"), listOf(area.found, area.source))
        assertEquals((52.52 + 52.516 + 52.524) / 3, area.lat!!, 1e-9)
        assertEquals((13.405 + 13.411 + 13.399) / 3, area.lon!!, 1e-9)
        // An area with a single tower is still reported as an approximate area value.
        assertEquals("tac_approximate (1 towers)", CellTowerDatabase.lookupByLac(app, 208, 1, 7011).source)

        // Unknown everywhere: neither lookup finds it; a wrong MNC does not match either.
        val none = CellTowerDatabase.lookupByLac(app, 262, 1, 999)
        // An area with no towers gives tac_empty and no coordinates.
        assertEquals(listOf(false, null, null, "tac_empty"), listOf(none.found, none.lat, none.lon, none.source))
        // MNC 2 matches neither the exact cell nor the area, since the MNC is part of both
        // lookups.
        assertEquals("not_found", CellTowerDatabase.lookup(app, 262, 2, 12345, 1234567).source)
        assertEquals("tac_empty", CellTowerDatabase.lookupByLac(app, 262, 2, 12345).source)
        // The lookups set ready, which setUp had cleared.
        assertTrue(CellTowerDatabase.ready)
    }
}
