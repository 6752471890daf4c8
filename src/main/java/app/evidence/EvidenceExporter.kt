/*
 * Assembles one evidence zip from the local event database on the IO dispatcher. It reads the
 * rows, filters three categories by the constructor's inclusive time range, caps each and serialises
 * them with EvidenceBuilder. The manifest and four data files are then hashed as one UTF-8 string
 * with SHA-512, and that hash is signed. The same pretty-printed strings are written as zip
 * entries, followed by signature.json, which is outside the hash. Any exception along the way is
 * logged and returned as a failed ExportResult instead of being thrown.
 */
package app.evidence

import android.content.Context
import android.util.Log
import app.evidence.EvidenceBuilder.buildManifest
import app.evidence.EvidenceBuilder.cellChangesToJson
import app.evidence.EvidenceBuilder.detectionEventsToJson
import app.evidence.EvidenceBuilder.knownCellsToJson
import app.evidence.EvidenceBuilder.signEvidence
import app.evidence.EvidenceBuilder.silentSmsToJson
import app.evidence.EvidenceBuilder.writeZipEntry
import com.priretor.storage.EventDatabase
import com.priretor.utils.TrustTierManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports signed evidence packages.
 *
 * The signing uses a dedicated ECDSA P-256 key in Android Keystore under the alias
 * "imsi_evidence_signing_key". It is generated on the first evidence export if it doesn't exist.
 *
 * Export format (ZIP archive):
 * ```
 * IMSI_Evidence_<timestamp>.zip
 * ├── manifest.json      ← export metadata + trust assessment
 * ├── events.json        ← detection events
 * ├── cells.json         ← cell changes
 * ├── known_towers.json  ← known tower database
 * ├── silent_sms.json    ← silent SMS events
 * └── signature.json     ← content hash + ECDSA P-256 signature + public key
 * ```
 *
 * Verification:
 * 1. Compute SHA-512 of manifest.json + events.json + cells.json + known_towers.json + silent_sms.json (in this order)
 * 2. Verify the ECDSA P-256 signature in signature.json over the raw hash bytes with the included public key
 */
class EvidenceExporter(
    private val context: Context,
    private val fromMs: Long,
    private val toMs: Long,
    private val exportDir: File
) {
    /**
     * EvidenceBuilder also reads these: the log tag, the keystore alias, the preferences file and
     * the cap quoted in the manifest note.
     */
    companion object {
        internal const val TAG = "EvidenceExporter"
        internal const val SIGNING_KEY_ALIAS = "imsi_evidence_signing_key"
        internal const val PREFS_NAME = "evidence_export_prefs"

        // Maximum events to export per category.
        internal const val MAX_EVENTS_PER_CATEGORY = 10_000

        private val REQUIRED_FILES = listOf(
            "manifest.json",
            "events.json",
            "cells.json",
            "known_towers.json",
            "silent_sms.json"
        )
    }

    /**
     * Suspends while the work runs on Dispatchers.IO; each call writes a new zip and, on success,
     * returns its absolute path and event count.
     */
    suspend fun export(): ExportResult = withContext(Dispatchers.IO) {
        try {
            val db = EventDatabase.get(context)
            // Every timestamp inside the files is UTC with a literal Z suffix; the file-name stamp
            // below uses the device's default zone.
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

            // Every row is read and filtered by time before the cap, so events inside the range
            // are kept however many newer ones the database holds.
            val allDetectionEvents = db.detectionEventDao().getRecent(Int.MAX_VALUE)
            val allCellEvents = db.cellEventDao().getRecent(Int.MAX_VALUE)
            // Known towers use a fixed 50,000 limit and are never filtered by time.
            val allKnownCells = db.knownCellDao().getRecent(50_000)
            val allSilentSms = db.silentSmsDao().getRecent(Int.MAX_VALUE)

            // Total counts before time-range filtering (used in manifest)
            val totalDetectedEvents = db.detectionEventDao().countAll()
            val totalCellEvents = db.cellEventDao().countAll()

            // Filter by time range
            val inRangeDetectionEvents = allDetectionEvents.filter { it.timestampMs in fromMs..toMs }
            val inRangeCellEvents = allCellEvents.filter { it.timestampMs in fromMs..toMs }
            val inRangeSilentSms = allSilentSms.filter { it.timestampMs in fromMs..toMs }

            // More than 10,000 events of any category inside the range sets the truncated flag;
            // the newest 10,000 of each are exported.
            val wereTruncated = inRangeDetectionEvents.size > MAX_EVENTS_PER_CATEGORY ||
                    inRangeCellEvents.size > MAX_EVENTS_PER_CATEGORY ||
                    inRangeSilentSms.size > MAX_EVENTS_PER_CATEGORY
            val detectionEvents = inRangeDetectionEvents.take(MAX_EVENTS_PER_CATEGORY)
            val cellEvents = inRangeCellEvents.take(MAX_EVENTS_PER_CATEGORY)
            val silentSmsEvents = inRangeSilentSms.take(MAX_EVENTS_PER_CATEGORY)

            val trustAssessment = TrustTierManager.assess(context)

            // Build content
            val eventsJson = detectionEventsToJson(detectionEvents, isoFormat)
            val cellsJson = cellChangesToJson(cellEvents, isoFormat)
            val knownTowersJson = knownCellsToJson(allKnownCells, isoFormat)
            val silentSmsJson = silentSmsToJson(silentSmsEvents, isoFormat)

            // The counts passed are post-filter sizes, except known towers, which is the full
            // query size.
            val manifest = buildManifest(
                context, trustAssessment, isoFormat, fromMs, toMs,
                detectionEvents.size, cellEvents.size, allKnownCells.size,
                totalDetectedEvents, totalCellEvents, wereTruncated
            )

            // Produce the exact content that the verifier will hash:
            //   manifest.json + events.json + cells.json + known_towers.json + silent_sms.json
            val contentForHashing = buildString {
                append(manifest.toString(2))
                append(eventsJson.toString(2))
                append(cellsJson.toString(2))
                append(knownTowersJson.toString(2))
                append(silentSmsJson.toString(2))
            }

            // SHA-512 yields a 64-byte digest, which signEvidence hex-encodes and signs.
            val contentHash = MessageDigest.getInstance("SHA-512")
                .digest(contentForHashing.toByteArray(Charsets.UTF_8))

            val signatureJson = signEvidence(context, contentHash)

            // Write ZIP
            exportDir.mkdirs()
            // Two exports in the same second get the same name, and the later one replaces the
            // earlier.
            val outputFile = File(exportDir, "IMSI_Evidence_${timestamp}.zip")

            // use closes the zip even if a write throws; on success, closing finishes the archive.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { zip ->
                zip.writeZipEntry("manifest.json", manifest.toString(2))
                zip.writeZipEntry("events.json", eventsJson.toString(2))
                zip.writeZipEntry("cells.json", cellsJson.toString(2))
                zip.writeZipEntry("known_towers.json", knownTowersJson.toString(2))
                zip.writeZipEntry("silent_sms.json", silentSmsJson.toString(2))
                // signature.json is written last and is not part of the hashed content.
                zip.writeZipEntry("signature.json", signatureJson.toString(2))
            }

            // The reported count covers detections and cell changes only: 3 detections and 5
            // changes give 8.
            val totalEvents = detectionEvents.size + cellEvents.size
            // Integer division, so a file under 1024 bytes logs as 0KB.
            Log.i(TAG, "Evidence exported: ${outputFile.absolutePath} " +
                    "($totalEvents events, ${outputFile.length() / 1024}KB)")

            ExportResult(success = true, filePath = outputFile.absolutePath, eventCount = totalEvents)
        } catch (e: Exception) {
            Log.e(TAG, "Evidence export failed", e)
            // e.message can be null, which leaves error null.
            ExportResult(success = false, error = e.message)
        }
    }

}
