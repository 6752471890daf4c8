package com.priretor.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.diagnostics.OptimizationStatus
import app.diagnostics.UpdateInfo
import app.tasks.TaskRunner
import app.ui.CellMapFragment
import app.ui.CellMonitoringDisableListener
import app.ui.ConfirmClickListener
import app.ui.DetectionFragment
import app.ui.DashboardFragment
import app.ui.EventListFragment
import app.ui.PermissionResultCallback
import app.ui.checkForUpdate
import com.priretor.R
import com.priretor.databinding.ActivityMainBinding
import com.priretor.service.DetectionService
import kotlinx.coroutines.launch

/**
 * Hosts the four screens (status, detection methods, events, map), asks for the permissions,
 * then checks battery optimisation, starts the detection service and checks for an update.
 */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding

    /** PermissionResultCallback toasts denied permissions, then runs checkBatteryOptimization. */
    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionResultCallback(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.navDashboard.setOnClickListener { show(DashboardFragment()) }
        binding.navMethods.setOnClickListener { show(DetectionFragment()) }
        binding.navEvents.setOnClickListener { show(EventListFragment()) }
        binding.navMap.setOnClickListener { show(CellMapFragment()) }
        if (savedInstanceState == null) show(DashboardFragment())

        requestNeededPermissions()
        ContextCompat.startForegroundService(this, Intent(this, DetectionService::class.java))
        lifecycleScope.launch { checkForUpdate() }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    /**
     * Missing location access first gets the rationale: Continue requests the permissions
     * (ConfirmClickListener mode 1), the other button goes on without cell monitoring.
     */
    private fun requestNeededPermissions() {
        val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
        val needed = ArrayList(wanted.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED })
        when {
            needed.isEmpty() -> checkBatteryOptimization()
            Manifest.permission.ACCESS_FINE_LOCATION in needed -> AlertDialog.Builder(this)
                .setTitle("Location access needed")
                .setMessage("PrireTor reads the serving cell tower and its neighbours to detect fake base stations. " +
                    "Android only reveals cell information to apps with location access.\n\n" +
                    "Without it, cell monitoring is disabled and only latency analysis runs.")
                .setPositiveButton("Continue", ConfirmClickListener(this, needed))
                .setNegativeButton("Disable cell monitoring", CellMonitoringDisableListener(this))
                .setCancelable(false)
                .show()
            else -> permissionLauncher.launch(needed.toTypedArray())
        }
    }

    /** Offers the battery settings (ConfirmClickListener mode 0) unless the app is already exempt. */
    fun checkBatteryOptimization() {
        val ignoring = getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true
        val oem = Build.MANUFACTURER ?: "unknown"
        val killer = oem.lowercase() in setOf("xiaomi", "huawei", "honor", "oppo", "vivo", "realme", "oneplus", "samsung", "meizu", "asus")
        val status = OptimizationStatus(ignoring, oem, killer,
            if (ignoring) null else "Battery optimization can stop detection while the screen is off." +
                (if (killer) "\n\n$oem devices are known to close background apps: allow PrireTor to run unrestricted." else ""),
            if (ignoring) null else Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        if (status.isIgnoringBatteryOptimization) return
        AlertDialog.Builder(this)
            .setTitle("Background detection")
            .setMessage(status.warningMessage)
            .setPositiveButton("Open settings", ConfirmClickListener(status, this))
            .setNegativeButton("Later", null)
            .show()
    }

    /** Download (UpdateDialogClickListener 0) or Later (1, remembers the dismissed version). */
    fun showUpdateDialog(update: UpdateInfo) = TaskRunner(8, this, update).run()
}
