/*
 * Watches which cell towers the phone sees and scores conditions that may point to a spoofed base
 * station. Cell lists and service-state updates enter through processCellInfos and
 * processServiceState. These turn platform CellInfo and CellIdentity objects into CellSnapshot
 * values, put the serving cell in currentCell, store every valid cell through learnCell and record
 * handoffs in onCellChanged. detectAnomalies then reads the state those paths build up
 * (currentCell, servedCells, changeTimestamps, roaming and the home MCC/MNC baseline) and returns
 * scored AnomalyEvent objects. start launches the background preload and polling and registers the
 * platform listener for the running API level.
 */
package lanremex

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.telephony.CellIdentity
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.util.Log

import app.renralix.CellTowerDatabase
import app.diagnostics.CarrierLookup
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import com.priretor.models.CellChangeEvent
import com.priretor.models.CellSnapshot
import com.priretor.models.KnownCell
import com.priretor.storage.EventDatabase

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LanreMex(
    internal val appContext: Context
) {

    /**
     * Maps a cell key to the time detectAnomalies first found that cell unserved and missing from
     * the tower lookup. The entry survives across calls, so the grace period counts from the first
     * sighting. Only the served-cell branch removes it.
     */
    private val graceStartTimes = ConcurrentHashMap<String, Long>()

    /**
     * Shared by learnCell, the service-state eviction and the change log. Every DAO call on it
     * either runs inside scope or in the caller of learnCell.
     */
    @JvmField internal val database: EventDatabase = EventDatabase.get(appContext)

    @JvmField internal val telephony = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val telephonyManager: TelephonyManager get() = telephony

    /**
     * Delivers the API 31+ telephony callback on the main thread.
     */
    @Suppress("DEPRECATION")
    internal val mainExecutor: Executor = appContext.mainExecutor

    /**
     * Times of cell changes, appended and pruned to one hour in onCellChanged. detectAnomalies
     * counts only the last 60 s of it.
     */
    private val changeTimestamps = mutableListOf<Long>()

    /**
     * processCellInfos replaces this on every call that yields a valid cell, even with an
     * unchanged key, so the stored signal values stay fresh. processServiceState replaces it only
     * when a registered cell has a different key.
     */
    var currentCell: CellSnapshot? = null
        private set

    @Volatile @JvmField
    var scanCount: Int = 0

    /**
     * Written by processServiceState and read by detectAnomalies, where true suppresses the MCC
     * and MNC change alerts.
     */
    @Volatile
    var roaming: Boolean = false
        private set

    // Home carrier baseline — first observed cell sets the expected MCC/MNC
    private var homeMcc: Int = -1
    /**
     * -1 means no baseline yet. onCellChanged reassigns both values on each change while homeMcc
     * is zero or below, so a first cell with an unparseable MCC (-1) does not fix the baseline.
     */
    private var homeMnc: Int = -1

    /**
     * Because of the SupervisorJob, a failed database coroutine does not cancel the other
     * coroutines launched here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val maxServedCells: Int = 10000

    internal var pollingLoopJob: Job? = null

    /**
     * Only one of this field and telephonyCallback is set by start, depending on the API level.
     */
    var phoneStateListener: LegacyPhoneStateListener? = null

    // Optional callback fired whenever the observed cell changes.
    var onCellChanged: (() -> Unit)? = null

    // Cells reported in the ServiceState registration info
    @JvmField internal val servedCells = ConcurrentHashMap<String, Boolean>()

    var telephonyCallback: TelephonyCellListener? = null

    /**
     * Starts monitoring: loads the known cells into servedCells, starts the 15 s polling (which
     * rechecks the permissions each tick) and registers the cell/service-state listener
     * (TelephonyCallback on API 31+, PhoneStateListener below; throws without the permissions).
     */
    @Suppress("DEPRECATION", "MissingPermission", "UNCHECKED_CAST")
    fun start() {
        // The preload runs on the IO scope, so start returns without waiting for the database
        // read. servedCells may still be filling while the first updates arrive.
        scope.launch(block = PreloadKnownCellsCoroutine(this, null) as suspend CoroutineScope.() -> Unit)
        startAdaptivePolling()
        // TelephonyCallback registration needs API 31 (S). Older devices use the listen flags for
        // cell info and service state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback = TelephonyCellListener(this).also { telephony.registerTelephonyCallback(mainExecutor, it) }
        } else {
            phoneStateListener = LegacyPhoneStateListener(0, this).also {
                telephony.listen(it, PhoneStateListener.LISTEN_CELL_INFO or PhoneStateListener.LISTEN_SERVICE_STATE)
            }
        }
    }

    /**
     * Returns at once on an empty list. Cells that fail conversion or isValid are dropped before
     * the serving cell is chosen, so currentCell never holds an invalid snapshot.
     */
    fun processCellInfos(cellInfos: List<CellInfo>) {
        if (cellInfos.isEmpty()) return

        // Each CellInfo is converted twice: once here for learning, and again while searching for
        // the registered cell.
        val allCells = cellInfos.mapNotNull { toCellSnapshot(it) }
        val validCells = allCells.filter { it.isValid() }

        // If every entry fails parsing or validation, currentCell keeps its old value and no
        // change is logged.
        if (validCells.isEmpty()) {
            Log.d(TAG, "No valid cells from ${cellInfos.size} CellInfo objects")
            return
        }

        Log.d(TAG, "Parsed ${validCells.size} valid cells from ${cellInfos.size} CellInfo")

        // Pick the registered cell (serving cell), not the strongest neighbor
        val serving = cellInfos.asSequence()
            .filter { it.isRegistered }
            .mapNotNull { toCellSnapshot(it) }
            .firstOrNull { it.isValid() }

        // Fall back to strongest only if nothing is registered
        val best = serving
            ?: validCells.maxByOrNull { it.rsrp }
            ?: validCells.first()

        // The old cell is captured before the overwrite so the key check below compares against
        // it.
        val previous = currentCell
        currentCell = best

        // Learn ALL cells in background, not just the best one
        // Learning hits the database and tower lookups, so it runs on IO. The try is per cell, so
        // one failure does not skip the rest.
        scope.launch {
            // A cell that is both serving and a neighbour in one list is learned twice, which
            // increments its seenCount twice.
            for (cell in validCells) {
                try {
                    learnCell(cell)
                } catch (e: Exception) {
                    Log.w(TAG, "learnCell failed for ${cell.key()}: ${e.message}")
                }
            }
        }

        // A change is logged only when the key differs. A new RSRP on the same cell updates
        // currentCell without calling onCellChanged.
        if (previous == null || previous.key() != best.key()) {
            onCellChanged(previous, best)
        }
    }

    /**
     * Updates roaming on every API level. On API 30+ it also learns each registration entry's
     * cell, marks it in servedCells, switches currentCell to registered cells and evicts stale
     * served entries.
     */
    fun processServiceState(ss: ServiceState) {
        // Always extract roaming state (API 29+)
        val wasRoaming = roaming
        // Read before the API check so roaming alert suppression also works on API 29.
        roaming = ss.roaming
        if (wasRoaming != roaming) {
            Log.i(TAG, "Roaming state changed: $roaming")
        }

        // networkRegistrationInfoList is API 30+; on API 29 we still get roaming + state
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Log.d(TAG, "ServiceState on API 29 — limited parsing (state=${ss.state})")
            return
        }

        try {
            val rilist = ss.networkRegistrationInfoList
            // An empty registration list returns here, so the stale-entry eviction below is
            // skipped for that update.
            if (rilist.isEmpty()) return

            for (ri in rilist) {
                val identity = ri.cellIdentity ?: continue
                // Identity-only snapshots carry no live signal values. The LTE branch sets rsrp to
                // -999, which detectAnomalies skips.
                val snap = cellIdentityToSnapshot(identity) ?: continue
                if (!snap.isValid()) continue

                try {
                    // Unlike processCellInfos, this runs learnCell on the calling thread. The
                    // served mark is set only after learnCell succeeds, so a failed store leaves
                    // the cell unserved.
                    learnCell(snap)
                    servedCells[snap.key()] = true
                } catch (e: Exception) {
                    Log.w(TAG, "learnCell from ServiceState failed: ${e.message}")
                }

                // Use this as current cell if we're registered
                if (ri.isRegistered) {
                    // Each registered entry with a new key fires its own change. With two
                    // registered entries that differ, both are logged and the last one stays
                    // current.
                    val previous = currentCell
                    if (previous == null || previous.key() != snap.key()) {
                        currentCell = snap
                        Log.i(TAG, "ServiceState cell: ${snap.key()} (${snap.type}) MCC=${snap.mcc} MNC=${snap.mnc}")
                        onCellChanged(previous, snap)
                    }
                }
            }

            // Evict stale servedCells entries on background thread
            scope.launch {
                // The cutoff is 30 minutes before now. Any served key whose stored lastSeenMs is
                // older is removed, so such a cell counts as unknown again in detectAnomalies.
                val staleCutoff = System.currentTimeMillis() - 30 * 60_000L
                // Only the 10000 rows returned here are checked. A served key whose row is not
                // among them is not evicted by this pass.
                val cells = database.knownCellDao().getRecent(10000)
                for (cell in cells) {
                    if (cell.lastSeenMs < staleCutoff) {
                        servedCells.remove(cell.cellKey)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "processServiceState failed: ${e.message}")
        }
    }

    /**
     * Returns an empty list when there is no current cell. Otherwise it runs five independent
     * checks on currentCell and may return several events, for example both UNKNOWN_CELL and
     * DOWNGRADE_2G for an unserved GSM cell.
     */
    fun detectAnomalies(config: MotionAdjustedParams): ArrayList<AnomalyEvent> {
        val result = ArrayList<AnomalyEvent>()
        val cell = currentCell ?: return result
        val now = System.currentTimeMillis()

        // Detection thresholds from the current MotionAdjustedParams
        val unknownGraceMs = config.unknownTowerGraceMs
        val rapidChangeThreshold = config.rapidCellChangeThreshold

        // 1. UNKNOWN_CELL — grace period + cell identity cross-reference
        val cellKey = cell.key()
        // servedCells only ever stores true, so a missing key means the cell is unserved.
        val isServedCell = servedCells[cellKey] == true

        if (!isServedCell) {
            // First: check if tower exists in OpenCelliD with known location
            // If it's in a real carrier's database with a location, it's trusted — never alert
            val towerLookup = CellTowerDatabase.lookup(
                appContext, cell.mcc, cell.mnc, cell.areaCode, cell.cellId)
            // When the lookup finds the cell, no event is raised and no grace timer is started. A
            // minimal KnownCell is stored only if the DAO has no row for this key.
            if (towerLookup.found) {
                Log.d(TAG, "Tower ${cellKey} unknown locally but found in OpenCelliD → trusted")
                scope.launch {
                    val cachedAt = System.currentTimeMillis()
                    val existing = database.knownCellDao().get(cell.key())
                    if (existing == null) {
                        // Coordinates are 0.0 here, unlike learnCell, which looks for a location
                        // for new cells.
                        database.knownCellDao().upsert(
                            KnownCell(
                                cellKey = cell.key(),
                                type = cell.type,
                                mcc = cell.mcc,
                                mnc = cell.mnc,
                                cellId = cell.cellId,
                                areaCode = cell.areaCode,
                                firstSeenMs = cachedAt,
                                lastSeenMs = cachedAt,
                                seenCount = 1,
                                lat = 0.0,
                                lon = 0.0
                            )
                        )
                    }
                }
            } else {
                // Tower not in OpenCelliD or local DB — apply grace period
                val firstSeen = graceStartTimes.getOrPut(cellKey) { now }
                // Example: with unknownGraceMs of 60000 and a first sighting 20 s ago, elapsed is
                // 20000, so only a grace message is logged. At 60 s or later each call emits an
                // event until the cell becomes served.
                val elapsed = now - firstSeen
                if (elapsed < unknownGraceMs) {
                    Log.d(TAG, "Tower $cellKey in grace period (${elapsed/1000}s of ${unknownGraceMs/1000}s)")
                } else {
                    // Another served cell of the same carrier in the same area
                    val isLocalDbHit = servedCells.keys.any { k ->
                        k.endsWith("_${cell.areaCode}") && k.startsWith("${cell.mcc}_${cell.mnc}_")
                    }
                    // Carrier validity is checked first, so an invalid MCC/MNC scores 0.9 even
                    // when another served cell shares its area. A valid carrier with a served
                    // neighbour in the same MCC, MNC and area code scores 0.2, and any other valid
                    // carrier scores 0.5.
                    val confidence: Double =
                        if (!CarrierLookup.checkCarrier(cell.mcc, cell.mnc).isValid) {
                            // Fake carrier — always suspicious regardless of time
                            0.9
                        } else if (isLocalDbHit) {
                            // Nearby tower from real carrier scanning new area — normal
                            0.2
                        } else {
                            0.5
                        }
                    // Only the wording of the details text depends on whether the global tower
                    // data is ready. The confidence does not.
                    val dbStatus = if (CellTowerDatabase.ready) "not in global DB" else "global DB not loaded"
                    result.add(AnomalyEvent(
                        type = AnomalyType.UNKNOWN_CELL,
                        confidence = confidence,
                        timestampMs = now,
                        details = "Unknown tower: $cellKey (${cell.type}) — not in personal DB, $dbStatus, seen for ${elapsed/1000}s"
                    ))
                }
            }
        } else {
            // Known cell — clear grace period
            graceStartTimes.remove(cellKey)
        }

        // 2. RAPID_CELL_CHANGE — too many handoffs in window
        val windowMs = 60_000L
        // Counts changes from the last 60 s, read from the list that onCellChanged keeps to one
        // hour.
        val recentChanges = changeTimestamps.count { now - it < windowMs }
        if (recentChanges >= rapidChangeThreshold) {
            // Example: threshold 5 and 7 changes gives 7 / 10 = 0.7. Reaching exactly the
            // threshold always gives 0.5, and 12 changes gives 1.2, which is clamped to 0.9.
            val conf = (recentChanges.toDouble() / (rapidChangeThreshold * 2)).coerceIn(0.3, 0.9)
            result.add(AnomalyEvent(
                type = AnomalyType.RAPID_CELL_CHANGE,
                confidence = conf,
                timestampMs = now,
                details = "$recentChanges cell changes in ${windowMs / 1000}s"
            ))
        }

        // 3. DOWNGRADE_2G — device on GSM
        if (cell.type == "GSM") {
            result.add(AnomalyEvent(
                type = AnomalyType.DOWNGRADE_2G,
                confidence = 0.6,
                timestampMs = now,
                details = "Device on 2G/GSM — potential forced downgrade"
            ))
        }

        // 4. MCC/MNC anomaly — fake carrier detection + carrier change
        val carrierCheck = CarrierLookup.checkCarrier(cell.mcc, cell.mnc)
        // The branches are exclusive. An invalid carrier suppresses the MCC and MNC change checks,
        // and an MCC change hides any MNC change.
        if (!carrierCheck.isValid) {
            // Unknown carrier — extremely suspicious
            result.add(AnomalyEvent(
                type = AnomalyType.MCC_MNC_ANOMALY,
                confidence = 0.9,
                timestampMs = now,
                details = "FAKE CARRIER: ${carrierCheck.reason}"
            ))
        } else if (homeMcc > 0 && cell.mcc != homeMcc) {
            // Roaming silences the alert only for this call. The baseline stays at the home MCC,
            // so the change is checked again on every call.
            if (roaming) {
                // Carrier roaming — MCC change is expected, don't alert
                val fromCountry = CarrierLookup.countries[homeMcc] ?: "Unknown"
                Log.d(TAG, "MCC changed: $fromCountry → ${carrierCheck.country} while ROAMING — expected (travel), suppressed")
            } else {
                val fromCountry = CarrierLookup.countries[homeMcc] ?: "Unknown"
                result.add(AnomalyEvent(
                    type = AnomalyType.MCC_MNC_ANOMALY,
                    confidence = 0.5,
                    timestampMs = now,
                    details = "MCC changed: $fromCountry → ${carrierCheck.country} (${carrierCheck.carrier})"
                ))
            }
        } else if (homeMnc >= 0 && cell.mnc != homeMnc) {
            if (roaming) {
                // Local carrier switch (multi-carrier SIM, network shift) — expected while roaming
                Log.d(TAG, "MNC changed while ROAMING — expected, suppressed")
            } else {
                // The MNC check is skipped while homeMnc is -1, which happens when the baseline
                // MCC parsed but its MNC did not.
                val homeName = CarrierLookup.carrierName(homeMcc, homeMnc) ?: "MNC $homeMnc"
                val newName = carrierCheck.carrier ?: "MNC ${cell.mnc}"
                result.add(AnomalyEvent(
                    type = AnomalyType.MCC_MNC_ANOMALY,
                    confidence = 0.3,
                    timestampMs = now,
                    details = "Carrier changed: $homeName → $newName"
                ))
            }
        }

        // 5. SIGNAL_ANOMALY — suspiciously strong signal
        if (cell.rsrp > -70 && cell.rsrp != -999 && cell.rsrp != Integer.MAX_VALUE) {
            // Integer.MAX_VALUE is the platform's unavailable value, so without that test a cell
            // lacking a measurement would read as an extremely strong signal.
            result.add(AnomalyEvent(
                type = AnomalyType.SIGNAL_ANOMALY,
                confidence = 0.4,
                timestampMs = now,
                details = "Abnormally strong signal: ${cell.rsrp} dBm"
            ))
        }

        return result
    }

    /**
     * Builds a snapshot without signal values from any of four radio types. It returns null for
     * other types, for cell IDs outside the accepted range and on any exception. A missing or
     * non-numeric MCC or MNC string falls back to the current network operator.
     */
    private fun cellIdentityToSnapshot(identity: CellIdentity): CellSnapshot? {
        return try {
            when (identity) {
                is CellIdentityLte -> {
                    val cid = identity.ci.toLong()
                    // Rejects zero, negatives and Integer.MAX_VALUE, which the platform reports
                    // when the ID is unavailable.
                    if (cid <= 0L || cid >= Integer.MAX_VALUE.toLong()) return null
                    CellSnapshot(
                        type = "LTE",
                        mcc = identity.mccString?.toIntOrNull() ?: currentMcc(),
                        mnc = identity.mncString?.toIntOrNull() ?: currentMnc(),
                        cellId = cid,
                        areaCode = identity.tac,
                        pci = identity.pci,
                        earfcn = identity.earfcn,
                        bandwidth = identity.bandwidth,
                        rsrp = -999,
                        rsrq = -999
                    )
                }
                is CellIdentityNr -> {
                    val nci = identity.nci
                    // NR cell IDs are longs, so the upper bound is an explicit constant instead of
                    // Integer.MAX_VALUE.
                    if (nci <= 0L || nci > 0xFFFFFFFFFL) return null
                    CellSnapshot(
                        type = "NR",
                        mcc = identity.mccString?.toIntOrNull() ?: currentMcc(),
                        mnc = identity.mncString?.toIntOrNull() ?: currentMnc(),
                        cellId = nci,
                        areaCode = identity.tac,
                        pci = identity.pci,
                        earfcn = identity.nrarfcn
                    )
                }
                is CellIdentityWcdma -> {
                    val cid = identity.cid.toLong()
                    if (cid <= 0L || cid >= Integer.MAX_VALUE.toLong()) return null
                    // For WCDMA the scrambling code goes in the pci field and the UARFCN goes in
                    // earfcn, so the LTE-named fields hold per-technology values.
                    CellSnapshot(
                        type = "WCDMA",
                        mcc = identity.mccString?.toIntOrNull() ?: currentMcc(),
                        mnc = identity.mncString?.toIntOrNull() ?: currentMnc(),
                        cellId = cid,
                        areaCode = identity.lac,
                        pci = identity.psc,
                        earfcn = identity.uarfcn
                    )
                }
                is CellIdentityGsm -> {
                    val cid = identity.cid.toLong()
                    if (cid <= 0L || cid >= Integer.MAX_VALUE.toLong()) return null
                    CellSnapshot(
                        type = "GSM",
                        mcc = identity.mccString?.toIntOrNull() ?: currentMcc(),
                        mnc = identity.mncString?.toIntOrNull() ?: currentMnc(),
                        cellId = cid,
                        areaCode = identity.lac,
                        earfcn = identity.arfcn
                    )
                }
                else -> null
            }
        } catch (e: Exception) {
            Log.w(TAG, "cellIdentityToSnapshot failed: ${e.message}")
            null
        }
    }

    /**
     * Example: an operator string of "123456" gives MCC 123. A string shorter than 3 characters or
     * with a non-numeric prefix gives -1.
     */
    private fun currentMcc(): Int {
        val op = telephony.networkOperator
        return if (op.length >= 3) op.substring(0, 3).toIntOrNull() ?: -1 else -1
    }

    /**
     * Everything after the first three characters is the MNC, so "12345" gives 45 and "123456"
     * gives 456. A 4-character string gives -1 here even though currentMcc still parses.
     */
    private fun currentMnc(): Int {
        val op = telephony.networkOperator
        return if (op.length >= 5) op.substring(3).toIntOrNull() ?: -1 else -1
    }

    /**
     * Runs only for a real key change. It fires the public callback, records the change time,
     * writes a CellChangeEvent on IO and sets the home carrier baseline if none exists yet.
     */
    private fun onCellChanged(previous: CellSnapshot?, current: CellSnapshot) {
        val now = System.currentTimeMillis()
        Log.i(TAG, "Cell changed: ${previous?.key() ?: "none"} → ${current.key()} (${current.type}) MCC=${current.mcc} MNC=${current.mnc} CID=${current.cellId} TAC=${current.areaCode} PCI=${current.pci} EARFCN=${current.earfcn} RSRP=${current.rsrp}")

        // Notify the registered listener, if any.
        onCellChanged?.invoke()

        // Pruning runs on every change, so the list holds at most one hour of timestamps.
        changeTimestamps.add(now)
        changeTimestamps.removeAll { now - it > 3_600_000L } // keep 1 hour

        // The lookup happens at change time, so wasKnown reflects servedCells before any later
        // eviction or marking.
        val isServed = servedCells[current.key()] ?: false
        // The gap is measured from the previous snapshot's own timestampMs and is 0 for the first
        // cell.
        val timeSincePrevious = if (previous != null) now - previous.timestampMs else 0L

        scope.launch {
            database.cellEventDao().insert(
                CellChangeEvent(
                    timestampMs = now,
                    fromCellKey = previous?.key(),
                    toCellKey = current.key(),
                    toMcc = current.mcc,
                    toMnc = current.mnc,
                    toCellId = current.cellId,
                    toAreaCode = current.areaCode,
                    toCellType = current.type,
                    toPci = current.pci,
                    toRsrp = current.rsrp,
                    toRsrq = current.rsrq,
                    wasKnown = isServed,
                    timeSinceLastChangeMs = timeSincePrevious
                )
            )
        }

        // Set home carrier baseline from first observed cell
        if (homeMcc <= 0) {
            homeMcc = current.mcc
            homeMnc = current.mnc
            Log.i(TAG, "Home carrier set: MCC=$homeMcc MNC=$homeMnc")
        }
    }

    /**
     * An existing row only gets its lastSeenMs and seenCount bumped, and its stored location is
     * kept. A new cell gets coordinates from, in order, the tower lookup, the area-code average,
     * the newest last-known device fix, or 0.0, 0.0. Database exceptions propagate to the caller.
     */
    fun learnCell(cell: CellSnapshot) {
        val now = System.currentTimeMillis()
        val existing = database.knownCellDao().get(cell.key())
        if (existing != null) {
            database.knownCellDao().upsert(
                existing.copy(lastSeenMs = now, seenCount = existing.seenCount + 1)
            )
        } else {
            // New tower — query OpenCelliD for real location
            val towerLookup = CellTowerDatabase.lookup(
                appContext, cell.mcc, cell.mnc, cell.areaCode, cell.cellId)

            val lat: Double
            val lon: Double
            // Both coordinates must be present. A found result without latitude or longitude falls
            // through to the area average.
            if (towerLookup.found && towerLookup.lat != null && towerLookup.lon != null) {
                lat = towerLookup.lat
                lon = towerLookup.lon
            } else {
                // Tower not in OpenCelliD — use average of trusted towers in same TAC/area
                val avg = CellTowerDatabase.lookupByLac(
                    appContext, cell.mcc, cell.mnc, cell.areaCode)
                if (avg.found && avg.lat != null && avg.lon != null) {
                    lat = avg.lat
                    lon = avg.lon
                    Log.i(TAG, "Tower ${cell.key()} not in DB — using TAC average: ${lat},${lon} (${avg.source})")
                } else {
                    // No trusted towers in area either — use GPS last known or 0
                    val position = try {
                        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        var loc: Location? = null
                        // Each provider is queried separately and failures are ignored, so a
                        // missing permission or unknown provider does not stop the others. The fix
                        // with the greatest time wins.
                        for (provider in listOf(
                            LocationManager.NETWORK_PROVIDER,
                            LocationManager.GPS_PROVIDER,
                            LocationManager.FUSED_PROVIDER
                        )) {
                            try {
                                @Suppress("MissingPermission")
                                val p = lm.getLastKnownLocation(provider)
                                if (p != null && (loc == null || p.time > loc.time)) loc = p
                            } catch (_: Exception) { }
                        }
                        // No cached fix — ask the network provider for a fresh one
                        if (loc == null) {
                            try {
                                @Suppress("MissingPermission")
                                lm.requestSingleUpdate(
                                    LocationManager.NETWORK_PROVIDER,
                                    object : android.location.LocationListener { override fun onLocationChanged(l: Location) {} },
                                    Looper.getMainLooper()
                                )
                            } catch (_: Exception) { }
                        }
                        // With no cached fix the new row is stored at 0.0, 0.0. Later sightings
                        // only bump counters, so this location is not refined here.
                        if (loc != null) loc.latitude to loc.longitude else 0.0 to 0.0
                    } catch (_: Exception) { 0.0 to 0.0 }
                    lat = position.first
                    lon = position.second
                }
            }

            database.knownCellDao().upsert(
                KnownCell(
                    cellKey = cell.key(),
                    type = cell.type,
                    mcc = cell.mcc,
                    mnc = cell.mnc,
                    cellId = cell.cellId,
                    areaCode = cell.areaCode,
                    firstSeenMs = now,
                    lastSeenMs = now,
                    seenCount = 1,
                    lat = lat,
                    lon = lon
                )
            )
            Log.i(TAG, "NEW tower learned: ${cell.key()} (${cell.type}) ${CarrierLookup.carrierName(cell.mcc, cell.mnc) ?: "MNC ${cell.mnc}"} @ ${lat},${lon}")
        }
    }

    /**
     * Reuses cellIdentityToSnapshot for identity and range checks, then copies in the live signal
     * values for the matching CellInfo type. For WCDMA and GSM, rsrp holds the dBm reading. A null
     * base or any exception gives null.
     */
    private fun toCellSnapshot(info: CellInfo): CellSnapshot? {
        return try {
            val base = cellIdentityToSnapshot(info.cellIdentity) ?: return null
            when (info) {
                is CellInfoLte -> base.copy(
                    rsrp = info.cellSignalStrength.rsrp,
                    rsrq = info.cellSignalStrength.rsrq
                )
                is CellInfoNr -> {
                    // The platform declares the NR signal strength as the general type, so the
                    // cast is needed to read the SS-RSRP and SS-RSRQ fields.
                    val nr = info.cellSignalStrength as CellSignalStrengthNr
                    base.copy(rsrp = nr.ssRsrp, rsrq = nr.ssRsrq)
                }
                is CellInfoWcdma -> base.copy(rsrp = info.cellSignalStrength.dbm)
                is CellInfoGsm -> base.copy(rsrp = info.cellSignalStrength.dbm)
                else -> base
            }
        } catch (e: Exception) {
            Log.w(TAG, "toCellSnapshot failed: ${e.message}")
            null
        }
    }

    private companion object {
        private const val TAG = "LanreMex"
    }
}
