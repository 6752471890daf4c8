/*
 * Turns database records into JSON arrays, builds the export manifest, signs a content hash with
 * an Android Keystore key, and writes string entries into a zip stream. The exporter calls the
 * serialisers first and concatenates their pretty-printed output with the manifest. It hashes that
 * string, passes the hash to signEvidence, and writes everything with writeZipEntry. The signing
 * key lives in the keystore under the exporter's alias and is created lazily on first signing; its
 * public-key fingerprint is saved to shared preferences after each successful signature. Every
 * timestamp string comes from the caller's SimpleDateFormat, so all files share its pattern and
 * zone.
 */
package app.evidence

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import app.diagnostics.TrustAssessment
import com.priretor.models.CellChangeEvent
import com.priretor.models.DetectionEvent
import com.priretor.models.KnownCell
import com.priretor.models.SilentSMSEvent
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers that construct the content of an evidence archive: JSON serialisation,
 * signing of the content hash, and writing zip entries.
 */
internal object EvidenceBuilder {

    // ── JSON serialisation ────────────────────────────────────────────────────

    fun detectionEventsToJson(events: List<DetectionEvent>, sdf: SimpleDateFormat): JSONArray {
        val arr = JSONArray()
        events.forEach { e ->
            arr.put(JSONObject().apply {
                put("id", e.id)
                // Both a formatted string and the raw milliseconds are stored, so a reader can
                // recompute the instant in any zone.
                put("timestamp", sdf.format(Date(e.timestampMs)))
                put("timestamp_ms", e.timestampMs)
                put("threat_level", e.threatLevel)
                put("confidence", e.confidence)
                put("anomaly_types", e.anomalyTypes)
                put("description", e.description)
                // Nullable fields are written as JSONObject.NULL because org.json's put with a
                // plain null removes the key; this way every object keeps the same keys and absent
                // data shows as null.
                put("cell_key", e.cellKey ?: JSONObject.NULL)
                put("jitter_mean_ms", e.jitterMeanMs ?: JSONObject.NULL)
                put("jitter_std_dev", e.jitterStdDev ?: JSONObject.NULL)
            })
        }
        return arr
    }

    /**
     * Follows the same shape as the detection serialiser, one object per change; only from_cell
     * has a NULL fallback, so that key is always present.
     */
    fun cellChangesToJson(events: List<CellChangeEvent>, sdf: SimpleDateFormat): JSONArray {
        val arr = JSONArray()
        events.forEach { e ->
            arr.put(JSONObject().apply {
                put("id", e.id)
                put("timestamp", sdf.format(Date(e.timestampMs)))
                put("timestamp_ms", e.timestampMs)
                put("from_cell", e.fromCellKey ?: JSONObject.NULL)
                put("to_cell", e.toCellKey)
                put("to_type", e.toCellType)
                put("to_mcc", e.toMcc)
                put("to_mnc", e.toMnc)
                put("to_cell_id", e.toCellId)
                put("to_area_code", e.toAreaCode)
                put("to_pci", e.toPci)
                put("to_rsrp", e.toRsrp)
                put("to_rsrq", e.toRsrq)
                put("was_known", e.wasKnown)
                put("time_since_last_ms", e.timeSinceLastChangeMs)
            })
        }
        return arr
    }

    /**
     * Serialises known towers with first-seen and last-seen times in both formatted and
     * millisecond form; no field here has a null fallback.
     */
    fun knownCellsToJson(cells: List<KnownCell>, sdf: SimpleDateFormat): JSONArray {
        val arr = JSONArray()
        cells.forEach { c ->
            arr.put(JSONObject().apply {
                put("cell_key", c.cellKey)
                put("type", c.type)
                put("mcc", c.mcc)
                put("mnc", c.mnc)
                put("cell_id", c.cellId)
                put("area_code", c.areaCode)
                put("first_seen", sdf.format(Date(c.firstSeenMs)))
                put("first_seen_ms", c.firstSeenMs)
                put("last_seen", sdf.format(Date(c.lastSeenMs)))
                put("last_seen_ms", c.lastSeenMs)
                put("seen_count", c.seenCount)
            })
        }
        return arr
    }

    /**
     * Builds the manifest.json object: app and device identity, the requested range, how many
     * records each file holds, and the trust assessment. The -1 defaults for the database totals
     * mean omit. With totalDetectedEvents = -1 the detection_events_in_db key is left out
     * entirely, while 0 or more is written.
     */
    fun buildManifest(
        context: Context,
        trustAssessment: TrustAssessment,
        sdf: SimpleDateFormat,
        startMs: Long,
        endMs: Long,
        detectionCount: Int,
        cellCount: Int,
        knownTowerCount: Int,
        totalDetectedEvents: Int = -1,
        totalCellEvents: Int = -1,
        truncated: Boolean = false
    ): JSONObject {
        // Package lookup can throw if the package is not found; any exception yields null, and
        // app_version then falls back to unknown.
        val pInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (_: Exception) {
            null
        }

        return JSONObject().apply {
            put("format_version", "1.0")
            put("app_id", "com.priretor")
            put("app_version", pInfo?.let { "${it.versionName} (${it.longVersionCode})" } ?: "unknown")
            // Export time is read twice, once for the formatted string and once for the
            // milliseconds, so the two values can differ slightly.
            put("export_timestamp", sdf.format(Date()))
            put("export_timestamp_ms", System.currentTimeMillis())
            put("time_range", JSONObject().apply {
                put("from_ms", startMs)
                put("to_ms", endMs)
                // A start of 0 or less is shown as all_time instead of the epoch, while the raw
                // from_ms is still written; the end is always formatted.
                put("from", if (startMs > 0) sdf.format(Date(startMs)) else "all_time")
                put("to", sdf.format(Date(endMs)))
            })
            put("counts", JSONObject().apply {
                put("detection_events", detectionCount)
                put("cell_changes", cellCount)
                put("known_towers", knownTowerCount)
                if (totalDetectedEvents >= 0) put("detection_events_in_db", totalDetectedEvents)
                if (totalCellEvents >= 0) put("cell_changes_in_db", totalCellEvents)
                // truncated is always written; the note is added only when it is true and quotes
                // the exporter's per-category cap.
                put("truncated", truncated)
                if (truncated) put("truncated_note", "Export capped at ${EvidenceExporter.MAX_EVENTS_PER_CATEGORY} most recent events per category")
            })
            // Device fields come from android.os.Build and describe the phone producing the
            // export.
            put("device", JSONObject().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("android_version", Build.VERSION.RELEASE)
                put("api_level", Build.VERSION.SDK_INT)
                put("build_fingerprint", Build.FINGERPRINT)
                put("hardware", Build.HARDWARE)
            })
            // Copies the tier's name, label and description, the warnings as an array, and each
            // check as an object with name, passed flag and detail.
            put("trust", JSONObject().apply {
                put("tier", trustAssessment.tier.name)
                put("tier_label", trustAssessment.tier.label)
                put("tier_description", trustAssessment.tier.description)
                put("warnings", JSONArray(trustAssessment.warnings))
                put("checks", JSONArray().also { arr ->
                    trustAssessment.checks.forEach { check ->
                        arr.put(JSONObject().apply {
                            put("name", check.name)
                            put("passed", check.passed)
                            put("detail", check.detail)
                        })
                    }
                })
            })
        }
    }

    /**
     * A missing originating address or service centre becomes the string unknown rather than null,
     * unlike the other serialisers.
     */
    fun silentSmsToJson(events: List<SilentSMSEvent>, sdf: SimpleDateFormat): JSONArray {
        val arr = JSONArray()
        events.forEach { e ->
            arr.put(JSONObject().apply {
                put("id", e.id)
                put("timestamp", sdf.format(Date(e.timestampMs)))
                put("timestamp_ms", e.timestampMs)
                put("originating_address", e.originatingAddress ?: "unknown")
                put("protocol_id", e.protocolId)
                // Pads the hex protocol id to two digits: 5 gives 0x05, and 0x40 stays 0x40.
                put("protocol_id_hex", "0x${e.protocolId.toString(16).padStart(2, '0')}")
                put("data_coding_scheme", e.dataCodingScheme)
                put("service_center", e.serviceCenter ?: "unknown")
                // source is the same fixed string for every record.
                put("source", "baseband")
                // True only when the protocol id equals 0x40.
                put("is_type_zero", e.protocolId == 0x40)
            })
        }
        return arr
    }

    /**
     * Returns the signature.json object for a content hash. On success it signs with the keystore
     * key, creating the key if absent, and includes the signature, public key and fingerprint. On
     * any exception it logs and returns an unsigned object with algorithm NONE that still carries
     * the hex hash, so it never throws to the caller.
     */
    fun signEvidence(context: Context, contentHash: ByteArray): JSONObject {
        return try {
            // The AndroidKeyStore provider must be loaded with a null parameter before aliases can
            // be queried.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = EvidenceExporter.SIGNING_KEY_ALIAS

            // The first signing on a device creates the key; later calls reuse it, so their
            // exports share one public key.
            if (!keyStore.containsAlias(alias)) generateSigningKey()

            // Keystore entries here have no password, hence null; the public key is read from the
            // certificate stored with the pair.
            val privateKey = keyStore.getKey(alias, null) as PrivateKey
            val publicKey = keyStore.getCertificate(alias).publicKey

            // SHA256withECDSA hashes its input again, so what gets signed is the SHA-256 of the
            // 64-byte SHA-512 digest; verifiers must feed those raw bytes, not their hex text.
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initSign(privateKey)
                update(contentHash)
            }.sign()

            val pubKeyBytes = publicKey.encoded
            // The fingerprint is lowercase hex of SHA-256 over the encoded public key, so 32 bytes
            // give 64 characters.
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest(pubKeyBytes).joinToString("") { "%02x".format(it) }

            // The fingerprint is saved on every successful signing; apply writes it
            // asynchronously.
            context.getSharedPreferences(EvidenceExporter.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("signing_key_fingerprint", fingerprint).apply()

            JSONObject().apply {
                put("algorithm", "ECDSA_P256_SHA256")
                put("content_hash_algorithm", "SHA-512")
                // Each byte becomes two lowercase hex digits, giving 128 characters for a SHA-512
                // hash.
                put("content_hash", contentHash.joinToString("") { "%02x".format(it) })
                // NO_WRAP keeps the Base64 text on one line inside the JSON string.
                put("signature", Base64.encodeToString(sig, Base64.NO_WRAP))
                put("public_key", Base64.encodeToString(pubKeyBytes, Base64.NO_WRAP))
                put("public_key_fingerprint", fingerprint)
                put("key_store", "AndroidKeyStore")
                put("signed_at_ms", System.currentTimeMillis())
                put("verification_instructions", JSONObject().apply {
                    put("step_1", "Compute SHA-512 of: manifest.json + events.json + cells.json + known_towers.json + silent_sms.json (concatenated in this order, UTF-8)")
                    put("step_2", "Verify ECDSA-P256-SHA256 signature over the raw 64-byte hash bytes from step 1 (not the hex string) using the included public_key")
                    put("step_3", "Compare public_key_fingerprint with the device's registered fingerprint to confirm source")
                    put("note", "Private key is stored in Android Keystore (TEE/StrongBox) and cannot be extracted")
                })
            }
        } catch (e: Exception) {
            // Keystore, provider and signing errors are all caught here, and the export still
            // proceeds.
            Log.e(EvidenceExporter.TAG, "Signing failed — export will be unsigned", e)
            // Store signing failure info but still include the content hash so the export
            // remains verifiable by content (even without signature).
            JSONObject().apply {
                put("algorithm", "NONE")
                put("error", "Signing failed: ${e.message}")
                put("content_hash_algorithm", "SHA-512")
                put("content_hash", contentHash.joinToString("") { "%02x".format(it) })
                put("signed_at_ms", System.currentTimeMillis())
            }
        }
    }

    /**
     * Writes one UTF-8 entry by opening it, writing the whole string and closing it, so the next
     * entry starts cleanly. As an extension on ZipOutputStream, it is imported directly by the
     * exporter.
     */
    fun ZipOutputStream.writeZipEntry(name: String, content: String) {
        putNextEntry(ZipEntry(name))
        write(content.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * Creates an EC key pair on the P-256 curve inside AndroidKeyStore under the shared alias. The
     * key can sign and verify with the SHA-256 digest only, and needs no user authentication, so
     * signing needs no unlock prompt. The returned pair is not kept because signEvidence reads the
     * key back from the keystore.
     */
    private fun generateSigningKey() {
        val kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore"
        )
        kpg.initialize(
            KeyGenParameterSpec.Builder(
                EvidenceExporter.SIGNING_KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setUserAuthenticationRequired(false)
                .build()
        )
        kpg.generateKeyPair()
        Log.i(EvidenceExporter.TAG, "Generated ECDSA P-256 signing key in AndroidKeyStore")
    }
}
