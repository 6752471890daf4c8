/*
 * Checks, under Robolectric, the rules beneath the detection screens: how TrustTierManager turns
 * integrity checks into a risk tier and warnings, how PrireTorEngine.assessTrust reads network and
 * SIM operator codes into a geo verdict, and what EvidenceExporter writes into its zip. Every test
 * begins from the setup that DashboardTest.phone applies. The integrity test calls stockPhone
 * before each variation, because build and property overrides last until they are reset within a
 * test. The export tests seed Room through insertAt on a worker thread, unzip the result with
 * DashboardTest.unzip and check its JSON files, signature and counts. FakeKeystore provides the
 * in-memory Android Keystore that signing needs on the JVM.
 */
package com.priretor

import android.content.*
import android.content.pm.ApplicationInfo
import android.os.*
import android.security.keystore.KeyGenParameterSpec
import android.telephony.TelephonyManager
import app.diagnostics.RiskTier
import app.evidence.EvidenceExporter
import app.ui.DetectionFragment
import app.ui.PrireTorEngine
import app.ui.PrireTorEngine.TrustResult
import org.robolectric.shadows.*
import com.priretor.models.*
import com.priretor.storage.EventDatabase
import com.priretor.ui.MainActivity
import com.priretor.utils.TrustTierManager
import kotlinx.coroutines.runBlocking
import org.json.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.*
import java.security.*
import java.security.cert.Certificate
import java.security.spec.*
import java.util.Base64
import java.util.Collections
import java.util.Date
import kotlin.concurrent.thread

/** Rules under the screens: trust tier, geo trust, evidence signature and time window. */
@RunWith(RobolectricTestRunner::class)
class EvidenceTest {
    /**
     * Read through a getter, so each use returns the application Robolectric created for the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs DashboardTest.phone on the application before every test, so each one starts from the
     * same setup.
     */
    @Before fun setUp() = DashboardTest.phone(app)

    /** The integrity inputs the test controls read as a stock phone. */
    private fun stockPhone() {
        // Tags and fingerprint both carry release-keys, so changing only the tags, as the weakened
        // list does, is enough to turn Build Integrity into a failure.
        ShadowBuild.setTags("release-keys"); ShadowBuild.setFingerprint("acme/phone:15/A/1:user/release-keys")
        // Hardware and product the emulator check accepts; the emulator case below replaces
        // exactly these two.
        ShadowBuild.setModel("Phone 9"); ShadowBuild.setManufacturer("Acme"); ShadowBuild.setHardware("qcom"); ShadowBuild.setProduct("phone")
        // The passing values for Bootloader Status and SELinux; the baseline expects the SELinux
        // detail "SELinux: Enforcing".
        prop("ro.boot.verifiedbootstate", "green"); prop("ro.boot.selinux", "enforcing")
        // Clears the debuggable flag, which an earlier variation in the same test may have set.
        debuggable(false)
    }

    /**
     * Overrides one system property for the rest of the test; a later call with the same key
     * replaces the value.
     */
    private fun prop(k: String, v: String) = ShadowSystemProperties.override(k, v)
    /**
     * Sets or clears only FLAG_DEBUGGABLE in the application's flags, leaving every other bit as
     * it was.
     */
    private fun debuggable(on: Boolean) = app.applicationInfo.run {
        flags = if (on) flags or ApplicationInfo.FLAG_DEBUGGABLE else flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    @Test fun trustTierFollowsFailedChecks() {
        stockPhone()
        // Baseline assessment on the stock inputs; its check order and results anchor every
        // assertion below.
        val stock = TrustTierManager.assess(app)
        // The eight checks must come in this order because later lines index into it: 2 is
        // Xposed/LSPosed, 3 Bootloader Status, 6 SELinux.
        assertEquals(listOf("Root Access", "Magisk Detection", "Xposed/LSPosed", "Bootloader Status", "Build Integrity", "Debug Mode",
            "SELinux", "Physical Device"), stock.checks.map { it.name })
        // The five checks from Bootloader Status on read only inputs stockPhone sets, so all five
        // must pass on any host.
        assertTrue(stock.checks.drop(3).all { it.passed })
        assertEquals("SELinux: Enforcing", stock.checks[6].detail)
        // Root, Magisk and Xposed read the host (`which su`, /data/adb...): any failing means TIER_3.
        val critical = stock.checks.take(3).any { !it.passed }
        // On a host with no root traces the stock phone is TIER_1.
        assertEquals(if (critical) RiskTier.TIER_3 else RiskTier.TIER_1, stock.tier)
        // One warning per failed check, so the count holds whether or not the host trips the first
        // three checks.
        assertEquals(stock.checks.count { !it.passed }, stock.warnings.size)

        // One weakened integrity input: TIER_2, its warning last.
        val weakened = listOf<Pair<() -> Unit, String>>(
            { ShadowBuild.setTags("test-keys") } to "Non-release build: Build signed with test-keys",
            { prop("ro.boot.verifiedbootstate", "orange") } to "Bootloader unlocked: Verified boot state is not 'green'",
            { debuggable(true) } to "Debuggable app: App is built in debug mode",
            { prop("ro.boot.selinux", "permissive") } to "SELinux permissive: SELinux: Permissive",
            { ShadowBuild.setHardware("ranchu"); ShadowBuild.setProduct("sdk_gphone64") } to "Emulator detected: Emulator detected (")
        // Each pair restores the stock inputs, applies one change and expects that change's
        // warning; the emulator warning is matched only up to its open parenthesis because its
        // detail continues past it.
        for ((weaken, warning) in weakened) {
            stockPhone(); weaken()
            val a = TrustTierManager.assess(app)
            // The expected warning doubles as the failure message; a host-dependent critical
            // failure still keeps the tier at TIER_3.
            assertEquals(warning, if (critical) RiskTier.TIER_3 else RiskTier.TIER_2, a.tier)
            // The weakened check's warning must be the last one in the list.
            assertTrue(a.warnings.toString(), a.warnings.last().startsWith(warning))
        }
        // OEM unlock allowed alone only changes the detail.
        stockPhone(); prop("sys.oem_unlock_allowed", "1")
        // Formats check 3, Bootloader Status, as "passed detail", so one comparison shows it still
        // passes and carries the OEM unlock detail.
        assertEquals("true OEM unlock is enabled in developer options", TrustTierManager.assess(app).checks[3].run { "$passed $detail" })
        // A hooking framework in the call path is always TIER_3.
        val hooked = XposedHook.run { TrustTierManager.assess(app) }
        assertEquals(RiskTier.TIER_3, hooked.tier)
        assertFalse(hooked.checks[2].passed)
    }

    @Test fun geoTrustFromCarrierAndSim() {
        // Robolectric's TelephonyManager shadow lets each case set the operator codes directly.
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Sets all four inputs on every call, so the blank defaults clear whatever the previous
        // case left.
        fun trust(net: String, sim: String, iso: String = "", name: String = ""): TrustResult {
            tm.setNetworkOperator(net); tm.setSimOperator(sim); tm.setSimCountryIso(iso); tm.setNetworkOperatorName(name)
            return PrireTorEngine.assessTrust(app)
        }
        val us = "United States"
        // Compares the whole TrustResult at once: carrier name, network country, geo verdict and
        // SIM country.
        fun check(name: String, country: String, geo: String, sim: String, got: TrustResult) = assertEquals(TrustResult(name, country, geo, sim), got)
        check("T-Mobile", us, "HOME COUNTRY ($us)", us, trust("310260", "310260"))
        // Network 311480 and SIM 310410 differ even in their first three digits, yet both resolve
        // to the United States and count as home, so the verdict compares countries rather than
        // codes.
        check("Verizon", us, "HOME COUNTRY ($us)", us, trust("311480", "310410"))
        // A German SIM on a UK network gives ROAMING, named after the network's country, while the
        // SIM country stays Germany.
        check("Vodafone", "United Kingdom", "ROAMING IN United Kingdom", "Germany", trust("234015", "26201"))
        // A five-digit operator code, with a two-digit MNC, resolves the same way as a six-digit
        // one.
        check("Claro", "Brazil", "HOME COUNTRY (Brazil)", "Brazil", trust("72405", "72405", name = "Claro"))
        // A known MCC with an unregistered MNC is flagged unverified, and the name falls back to
        // the operator name that was set.
        check("Fake", us, "UNVERIFIED NETWORK: MNC 999 is not a registered network in $us (MCC 310)", us, trust("310999", "310260", name = "Fake"))
        // MCC 001 has no country, so the country is Unknown and the name is built from the parsed
        // MNC: 001 becomes "MNC 1".
        check("MNC 1", "Unknown", "UNVERIFIED NETWORK: MCC 1 is not assigned to any country", us, trust("001001", "310260"))
        // With no SIM operator the verdict is UNKNOWN, and the SIM country is the ISO code from
        // the SIM upper-cased: "us" becomes "US".
        check("T-Mobile", us, "UNKNOWN", "US", trust("310260", "", iso = "us"))
        // An empty network operator leaves name, country and verdict UNKNOWN, while the SIM side
        // still resolves.
        check("UNKNOWN", "UNKNOWN", "UNKNOWN", us, trust("", "310260"))
    }

    @Test fun exportSignatureVerifiesWithTheExportedPublicKey() = runBlocking {
        // Registers the in-memory AndroidKeyStore provider, so the exporter can create and use its
        // signing key on the JVM.
        FakeKeystore.install()
        // One row per table at 1000 ms, inside the window from 0 to now used below.
        insertAt(1_000L)
        // Exports everything from 0 to now into filesDir and unzips the archive into a map from
        // file name to text.
        val files = DashboardTest.unzip(File(EvidenceExporter(app, 0, System.currentTimeMillis(), app.filesDir).export().filePath!!))
        val sig = JSONObject(files["signature.json"]!!)
        assertEquals("ECDSA_P256_SHA256", sig.getString("algorithm"))
        // The signed content is these five files joined in this order, exactly as their text
        // appears in the zip.
        val signed = listOf("manifest.json", "events.json", "cells.json", "known_towers.json", "silent_sms.json").joinToString("") { files[it]!! }
        // The content hash is SHA-512 of that text; the ECDSA signature covers the 64 hash bytes,
        // which SHA256withECDSA hashes again.
        val hash = sha("SHA-512", signed)
        assertEquals(hex(hash), sig.getString("content_hash"))
        // public_key is Base64 of an X.509 SubjectPublicKeyInfo, the encoding X509EncodedKeySpec
        // expects.
        val keyBytes = Base64.getDecoder().decode(sig.getString("public_key"))
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
        // Checks the stored signature against a given hash using only the exported key, as a
        // verifier outside the app would.
        fun verifies(h: ByteArray) = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key); update(h); verify(Base64.getDecoder().decode(sig.getString("signature")))
        }
        assertTrue(verifies(hash))
        // Changing one description from "at 1000" to "at 1001" changes the hash, and the same
        // signature must then fail.
        assertFalse(verifies(sha("SHA-512", signed.replace("at 1000", "at 1001"))))
        // The fingerprint is SHA-256 of the encoded public key in lower-case hex; it must match
        // both the signature file and the copy saved in evidence_export_prefs.
        val fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(keyBytes))
        assertEquals(fingerprint, sig.getString("public_key_fingerprint"))
        assertEquals(fingerprint, app.getSharedPreferences("evidence_export_prefs", Context.MODE_PRIVATE).getString("signing_key_fingerprint", null))
    }

    @Test fun exportKeepsOnlyEventsInsideTheWindow() = runBlocking {
        // Four rows per table, at 1, 2, 3 and 4 seconds; the window 2000..3000 should keep only
        // the middle two.
        listOf(1_000L, 2_000L, 3_000L, 4_000L).forEach { insertAt(it) }
        // More newer detections than the export's cap of 10,000 per category.
        thread { EventDatabase.get(app).run { runInTransaction { repeat(10_000) {
            detectionEventDao().insert(DetectionEvent(timestampMs = 10_000L + it, threatLevel = "NORMAL", confidence = 0, anomalyTypes = "", description = "later"))
        } } } }.join()
        // Window bounds are epoch milliseconds.
        val r = EvidenceExporter(app, 2_000L, 3_000L, app.filesDir).export()
        assertTrue(r.error, r.success)
        assertEquals(4, r.eventCount) // two detections and two cell changes, both ends inclusive
        val files = DashboardTest.unzip(File(r.filePath!!))
        // Reads timestamp_ms from every object of one JSON array file, in file order.
        fun times(name: String) = JSONArray(files[name]).let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("timestamp_ms") } }
        // Each time-filtered file lists 3000 before 2000, newest first.
        for (f in listOf("events.json", "cells.json", "silent_sms.json")) assertEquals(listOf(3_000L, 2_000L), times(f))
        assertEquals(1, JSONArray(files["known_towers.json"]).length()) // towers are not filtered by time
        val manifest = JSONObject(files["manifest.json"]!!)
        val counts = manifest.getJSONObject("counts")
        // In-window counts are 2, 2 and the single tower, while the database totals are 10,004
        // detections (4 + 10,000) and 4 cell changes.
        assertEquals(listOf(2, 2, 1, 10_004, 4), listOf("detection_events", "cell_changes", "known_towers", "detection_events_in_db", "cell_changes_in_db").map { counts.getInt(it) })
        // Not truncated: only 2 detections fall inside the window, even though the table holds
        // more rows than the cap.
        assertFalse(counts.getBoolean("truncated"))
        // The window is written as UTC ISO-8601 instants, so 2000 ms becomes 1970-01-01T00:00:02Z.
        assertEquals("1970-01-01T00:00:02Z..1970-01-01T00:00:03Z", manifest.getJSONObject("time_range").let { it.getString("from") + ".." + it.getString("to") })
    }

    @Test fun exportWithNoEventsSaysZeroEvents() {
        // Starts Stub before MainActivity is built.
        Stub.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens DetectionFragment from the bottom navigation; idling the main looper lets the
        // fragment transaction commit.
        main.binding.navMethods.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val b = (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as DetectionFragment).binding!!
        b.exportButton.performClick()
        // The button is disabled while the export runs, so waiting for it to come back waits for
        // the export to finish.
        LicenseFlowTest.waitFor { b.exportButton.isEnabled }
        // The status must name the zip path: a PrireTor folder, then IMSI_Evidence_ with an
        // 8-digit date and a 6-digit time.
        val m = Regex("✓ Exported 0 events → (.+/PrireTor/IMSI_Evidence_\\d{8}_\\d{6}\\.zip)").matchEntire(b.exportStatus.text)
        assertNotNull(b.exportStatus.text.toString(), m)
        // With no rows, the events file is an empty JSON array.
        assertEquals("[]", DashboardTest.unzip(File(m!!.groupValues[1]))["events.json"])
    }

    /**
     * Inserts one detection, one cell change, one silent SMS and one known cell, all at time t,
     * and joins the thread so the rows exist when it returns.
     */
    private fun insertAt(t: Long) = thread { // Room refuses the main thread
        val db = EventDatabase.get(app)
        db.detectionEventDao().insert(DetectionEvent(timestampMs = t, threatLevel = "ELEVATED", confidence = 40, anomalyTypes = "UNKNOWN_CELL", description = "at $t"))
        // The cell key embeds t, so each call adds a separate cell change.
        db.cellEventDao().insert(CellChangeEvent(0, t, null, "310_260_${t}_7", "LTE", 310, 260, t, 7, 1, -90, -10, false, 0))
        db.silentSmsDao().insert(SilentSMSEvent(0, t, null, 0x40, 0, null))
        // The known cell has a fixed key, so repeated calls upsert the same tower; that is why
        // known_towers.json holds one entry.
        db.knownCellDao().upsert(KnownCell("310_260_1_7", "LTE", 310, 260, 1, 7, t, t))
    }.join()

    /**
     * Hashes the UTF-8 bytes of s with the named algorithm.
     */
    private fun sha(alg: String, s: String) = MessageDigest.getInstance(alg).digest(s.toByteArray())
    /**
     * Two lower-case hex digits per byte, so a 64-byte SHA-512 hash becomes 128 characters.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}

/** The JVM has no Android Keystore: this provider of that name keeps EC key pairs in memory. */
class FakeKeystore : Provider("AndroidKeyStore", "1.0", "test") {
    /**
     * Registers the key store and an EC key-pair generator under the AndroidKeyStore name; the JCA
     * creates them from these class names.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Gen::class.java.name)
    }

    /**
     * Builds a P-256 key pair with the JVM's standard EC generator and files it in keys under the
     * alias taken from the KeyGenParameterSpec.
     */
    class Gen : KeyPairGeneratorSpi() {
        private var alias = ""
        /**
         * Key-size initialisation is ignored; the curve is always secp256r1.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Any spec other than KeyGenParameterSpec fails this cast with ClassCastException.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        /**
         * Storing the pair under its alias is what lets Store hand the same key back to the
         * exporter later.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1")); generateKeyPair()
        }.also { keys[alias] = it }
    }

    /**
     * A certificate that only carries the public key: getEncoded returns the bare key encoding,
     * and neither verify overload ever throws.
     */
    class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "test"
        override fun getPublicKey() = key
    }

    /**
     * A read-only view over keys: private keys, one-element certificate chains and aliases all
     * come from the shared map, deleteEntry removes an alias, and every setter throws
     * UnsupportedOperationException.
     */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { Cert(it.public) }
        /**
         * The chain is the alias's single Cert, or null when the alias is absent.
         */
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = alias in keys
        /**
         * Enumerates a copy of the aliases, so a delete during iteration does not change the
         * enumeration.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = no()
        private fun no(): Nothing = throw UnsupportedOperationException()
        /**
         * Load and store do nothing; the entries live only in keys for as long as the JVM runs.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    companion object {
        /**
         * A static map shared by every Gen and Store, so keys stay across tests in one JVM.
         */
        val keys = HashMap<String, KeyPair>()
        /**
         * Adds the provider only when none with that name is registered yet, so calling it in
         * several tests adds it once.
         */
        fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeKeystore()) }
    }
}
