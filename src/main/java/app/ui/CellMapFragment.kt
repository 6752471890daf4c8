/*
 * Shows the currently served cell as one colored marker on an osmdroid map and keeps it fresh
 * while the fragment is visible. updateMap resolves a position by trying, in order, an exact tower
 * lookup, an area lookup, a stored known-cell row and the device's last known location, with 0,0
 * meaning "not found yet" at each stage. A RefreshRunnable built with this fragment is posted on
 * the main-thread handler 5 s after view creation, re-posted in onResume and removed in onPause
 * and onDestroyView. updateMotionLabel recolors a label from the engine's motion state.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.renralix.CellTowerDatabase
import app.diagnostics.CarrierLookup
import app.sharedInstance
import lanremex.MotionState
import com.priretor.R
import com.priretor.databinding.MapFragmentBinding
import com.priretor.storage.EventDatabase
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File

@Suppress("TooGenericExceptionCaught")
class CellMapFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; every use dereferences it with !!, so
     * callers must run between those two points.
     */
    private var _binding: MapFragmentBinding? = null
    private lateinit var map: MapView

    private var refreshRunnable: RefreshRunnable? = null
    /**
     * Bound to the main looper so posted refreshes run on the UI thread, where the map and labels
     * may be touched.
     */
    internal val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Configure osmdroid before view creation
        Configuration.getInstance().userAgentValue = "PrireTor/2.2"
        // Keeps osmdroid's tile cache under the app's cache directory.
        Configuration.getInstance().osmdroidBasePath = File(inflater.context.cacheDir, "osmdroid")
        _binding = MapFragmentBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        map = _binding!!.mapView
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        // Tiles are downloaded unless -Dpriretor.map.online=false (tests: cached tiles only)
        map.setUseDataConnection(System.getProperty("priretor.map.online", "true").toBoolean())
        // Starting zoom; updateMap resets it to the same 15.0 whenever it recenters.
        map.controller.setZoom(15.0)

        // Center button
        _binding!!.centerButton.setOnClickListener { updateMap(centerOn = true) }

        // Initial update
        updateMap(centerOn = true)

        // Schedule refresh after 5s
        refreshRunnable = RefreshRunnable(this)
        // The first timed refresh comes 5000 ms after the view exists, on top of the immediate
        // update above.
        handler.postDelayed(refreshRunnable!!, 5000)
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
        // centerOn = false keeps whatever pan the user left when returning to this screen.
        updateMap(centerOn = false)
        updateMotionLabel()
        // onPause removed the pending refresh: restart the 5 s cycle (at most one pending).
        refreshRunnable?.let { handler.removeCallbacks(it); handler.postDelayed(it, 5000) }
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
        // While paused no refresh stays queued, so the map is not updated in the background.
        refreshRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onDestroyView() {
        // Removed before the binding is cleared so a queued refresh cannot reach a null binding
        // through !!.
        refreshRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
        _binding = null
    }

    /**
     * Leaves the views untouched when there is no context or engine; with no current cell it only
     * sets the header text.
     */
    internal fun updateMap(centerOn: Boolean) {
        val context = context ?: return
        val engine = sharedInstance ?: return

        val lanreMex = engine.lanreMex
        val cell = lanreMex.currentCell
        if (cell == null) {
            _binding!!.towerInfo.text = "No tower connected"
            return
        }

        // Try to find exact tower coordinates in the tower database
        var lat = 0.0
        // Both stay 0.0 until a source supplies a position, so a real position of exactly 0,0
        // counts as unknown at every stage.
        var lon = 0.0

        val tower = CellTowerDatabase.lookup(
            context, cell.mcc, cell.mnc, cell.areaCode, cell.cellId)
        // Even a found tower may carry null coordinates, in which case the next source is tried.
        if (tower.found && tower.lat != null && tower.lon != null) {
            lat = tower.lat
            lon = tower.lon
        }

        // If no exact match, try area average
        if (lat == 0.0 && lon == 0.0) {
            // Runs only when the exact lookup gave nothing, and is keyed by the area code without
            // the cell id.
            val areaMatch = CellTowerDatabase.lookupByLac(
                context, cell.mcc, cell.mnc, cell.areaCode)
            if (areaMatch.found && areaMatch.lat != null && areaMatch.lon != null) {
                lat = areaMatch.lat
                lon = areaMatch.lon
            }
        }

        // Check known cells for previously stored coordinates
        if (lat == 0.0 && lon == 0.0) {
            // Any exception here leaves the coordinates at 0,0, so the device-location fallback
            // still runs.
            try {
                val db = EventDatabase.get(context)
                // Room refuses queries on the main thread: run this one on IO and wait for it.
                val known = runBlocking(Dispatchers.IO) { db.knownCellDao().get(cell.key()) }
                // A stored row holding 0,0 is treated like no row.
                if (known != null && (known.lat != 0.0 || known.lon != 0.0)) {
                    lat = known.lat
                    lon = known.lon
                }
            } catch (_: Exception) {}
        }

        // Fallback: last known location from the network provider, then GPS
        if (lat == 0.0 && lon == 0.0) {
            try {
                val locManager = context.getSystemService(Context.LOCATION_SERVICE)
                    as LocationManager
                // The network provider is preferred; GPS is asked only when it has no fix, and a
                // refused call throws and is swallowed below.
                val loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (loc != null) {
                    lat = loc.latitude
                    lon = loc.longitude
                }
            } catch (_: Exception) {}
        }

        // All four sources failed, so no marker is drawn and the old overlays stay as they were.
        if (lat == 0.0 && lon == 0.0) {
            _binding!!.towerInfo.text = "Tower position unknown"
            return
        }

        // Determine trust level
        val isTrusted = tower.found || lanreMex.servedCells[cell.key()] == true
        // Trust comes only from an exact database match or a true entry in servedCells; a position
        // from the area, stored row or device location alone does not make the cell trusted.
        // Trusted is green, otherwise red.
        val markerColor = if (isTrusted) Color.parseColor("#4CAF50") else Color.parseColor("#FF5252")
        // With no carrier name the label falls back to the raw code, e.g. mnc 1 gives "MNC 1".
        val carrier = CarrierLookup.carrierName(cell.mcc, cell.mnc) ?: "MNC ${cell.mnc}"

        // Clear old markers, add new tower marker
        map.overlays.clear()

        // The overlays were just cleared, so this marker is the only overlay on the map
        // afterwards.
        val center = GeoPoint(lat, lon)
        val marker = Marker(map)
        marker.position = center
        // Bottom-center anchoring puts the dot's lower edge on the position.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)

        // Colored dot as icon
        val dotSize = (28 * resources.displayMetrics.density).toInt()
        // The dot is 28 dp, e.g. 84 px at density 3.0; the 3 px stroke is not scaled by density.
        val dot = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(markerColor)
            setStroke(3, Color.parseColor("#60FFFFFF"))
            setSize(dotSize, dotSize)
        }
        marker.icon = dot

        marker.title = "${cell.type} — $carrier"
        marker.snippet = buildString {
            append("CID: ${cell.cellId} | LAC: ${cell.areaCode}\n")
            append("MCC: ${cell.mcc} MNC: ${cell.mnc}\n")
            // An rsrp of -999 or lower shows a dash instead of a dBm value.
            append("Signal: ${if (cell.rsrp > -999) "${cell.rsrp} dBm" else "—"}\n")
            append(if (isTrusted) "✓ Trusted" else "⚠ Unknown — not in global database")
        }

        map.overlays.add(marker)

        // Update header text
        val trustIcon = if (isTrusted) "✓" else "⚠"
        _binding!!.towerInfo.text = "$trustIcon ${cell.type} $carrier — CID ${cell.cellId}"

        // Center on the tower position
        if (centerOn) {
            // Only the center button, the first update and callers passing true move the camera.
            map.controller.setCenter(center)
            map.controller.setZoom(15.0)
        }

        // Redraws the map so the replaced marker shows.
        map.invalidate()
    }

    /**
     * Reads the motion state before the context check; it returns without changing the label if
     * either the engine or the context is missing.
     */
    internal fun updateMotionLabel() {
        val engine = sharedInstance ?: return
        val motion = engine.motionDetector.state
        val context = context ?: return

        val (text, colorRes) = when (motion) {
            MotionState.STILL -> "● STILL" to R.color.detection_normal
            MotionState.WALKING -> "● WALKING" to R.color.detection_warning
            MotionState.DRIVING -> "● DRIVING" to R.color.accent_blue
            MotionState.UNKNOWN -> "● —" to R.color.text_secondary
        }

        _binding!!.motionLabel.text = text
        _binding!!.motionLabel.setTextColor(context.getColor(colorRes))
    }
}
