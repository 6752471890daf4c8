/*
 * Exercises MainActivity under Robolectric: which fragment each navigation button shows, the
 * permission-rationale and battery-optimisation dialogs after a fresh start, the start of the
 * detection service, and the update dialog. quietStart grants every permission and the battery
 * exemption so that no dialog appears, while the dialog tests build the activity without them. The
 * update test writes update.json into Stub's directory, which every test deletes first. It then
 * checks what the dialog's buttons start and what they store.
 */
package com.priretor

import android.Manifest.permission.*
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.diagnostics.UpdateChecker
import app.ui.*
import com.priretor.service.DetectionService
import com.priretor.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** MainActivity: screens, permission flow, battery dialog, service start, update check on start. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    companion object {
        /**
         * Starts Stub once for the class.
         */
        @BeforeClass @JvmStatic fun stub() = Stub.start()
    }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access builds the File from Stub.dir() at that moment.
     */
    private val updateFile get() = File(Stub.dir(), "update.json")
    /**
     * The four permissions the activity must request, in this order.
     */
    private val all = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE, POST_NOTIFICATIONS)

    @Before fun noUpdate() { updateFile.delete() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The most recently shown dialog; the cast fails if it is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idles after the click, so whatever the button triggers, such as the next dialog, appears
     * before the test looks.
     */
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }
    /**
     * True when some view in the dialog shows the given text.
     */
    private fun text(d: AlertDialog, part: String) = AppLauncher.findText(d.window!!.decorView, part) != null
    /**
     * Grants all permissions and the battery exemption before building, so start-up asks for
     * nothing.
     */
    private fun quietStart(): MainActivity {
        shadowOf(app).grantPermissions(*all)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test fun hostsFourScreensAndStartsService() {
        val a = quietStart()
        // Start-up must have started DetectionService.
        assertEquals(DetectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A quiet start shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
        fun shown() = a.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass
        assertEquals(DashboardFragment::class.java, shown())
        // Visits every other screen and ends on Dashboard again, so navigating back to the first
        // screen is covered too.
        for ((b, f) in listOf(a.binding.navMethods to DetectionFragment::class.java, a.binding.navEvents to EventListFragment::class.java,
                a.binding.navMap to CellMapFragment::class.java, a.binding.navDashboard to DashboardFragment::class.java)) {
            b.performClick(); idle(); assertEquals(f, shown())
        }
    }

    @Test fun rationaleContinueThenDeniedToastThenBatterySettings() {
        // Built without any grants, so the rationale dialog is the first thing shown.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rationale = dialog()
        assertTrue(text(rationale, "Location access needed"))
        press(rationale, BUTTON_POSITIVE)
        val req = shadowOf(a).lastRequestedPermission
        // Continue requests all four permissions together, in the order of all.
        assertEquals(all.toList(), req.requestedPermissions.toList())
        // Denies only READ_PHONE_STATE, which is enough for the partial-denial toast.
        val grants = req.requestedPermissions.map { if (it == READ_PHONE_STATE) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, grants.toIntArray()); idle()
        assertEquals("Some permissions denied — detection may be limited", ShadowToast.getTextOfLatestToast())
        val battery = dialog()
        // The battery prompt is a new dialog that follows the rationale, not the same dialog
        // reused.
        assertNotSame(rationale, battery)
        assertTrue(text(battery, "Background detection"))
        press(battery, BUTTON_POSITIVE)
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.action)
        // The settings intent names this package through a package: URI.
        assertEquals("package:com.priretor", settings.dataString)
    }

    @Test fun disableCellMonitoringToastsThenBatteryDialog() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val rationale = dialog()
        press(rationale, BUTTON_NEGATIVE)
        assertEquals("Cell monitoring disabled — jitter analysis active", ShadowToast.getTextOfLatestToast())
        assertTrue(text(dialog(), "Background detection"))
    }

    @Test fun updateOnStartOffersDownloadAndLaterDismissesVersion() {
        // Five versions ahead of the installed code, so the offer counts as newer.
        val code = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toInt() + 5
        // Sets the version, name, download URL and changelog that the dialog and its buttons are
        // checked against.
        updateFile.writeText("""{"version_code":$code,"version_name":"9.9","download_url":"https://dl.example/p.apk","changelog":"Fixes"}""")
        try {
            val a = quietStart()
            // The update check finishes after start-up, so the test waits until its dialog is
            // showing.
            LicenseFlowTest.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            val d = dialog()
            assertTrue(text(d, "Update Available — v9.9") && text(d, "Fixes"))
            // Download opens the URL with ACTION_VIEW.
            press(d, BUTTON_POSITIVE)
            val view = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("https://dl.example/p.apk", view.dataString)

            // Later (on the next start's dialog) remembers the version: an unforced check no longer offers it.
            val prefs = app.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
            // Removing last_check_ms before each later check lets the update check run again after
            // the first one.
            prefs.edit().remove("last_check_ms").commit()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Waits for a dialog other than the first, which is the offer from this second start.
            LicenseFlowTest.waitFor { ShadowDialog.getLatestDialog() !== d }
            press(dialog(), BUTTON_NEGATIVE)
            // Later stores the offered version code as dismissed_version.
            assertEquals(code, prefs.getInt("dismissed_version", 0))
            prefs.edit().remove("last_check_ms").commit()
            // An unforced check now reports no error and no update, while a forced check still
            // offers the dismissed version.
            val again = runBlocking { UpdateChecker(false, a).check() }
            assertNull(again.error)
            assertFalse(again.available)
            assertTrue(runBlocking { UpdateChecker(true, a).check() }.available)
        } finally { updateFile.delete() }
    }
}
