/*
 * Keeps the loop's Job in pollingLoopJob. Each pass rechecks both permissions, hands results to a
 * fresh CellInfoUpdateCallback, and starts a direct fallback scan if the request itself throws.
 */
package lanremex

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Requests a cell info update every 15 seconds while the scope is active. */
@SuppressLint("MissingPermission")
fun LanreMex.startAdaptivePolling() {
    pollingLoopJob = scope.launch {
      while (isActive) {
        // Permissions are rechecked on every pass, so a grant or revoke takes effect within one
        // interval; without both, the pass only waits.
        val hasPerm = ContextCompat.checkSelfPermission(
          appContext, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION
          ) == PackageManager.PERMISSION_GRANTED

        if (hasPerm) {
          try {
            telephony.requestCellInfoUpdate(mainExecutor, CellInfoUpdateCallback(this@startAdaptivePolling))
          } catch (e: Exception) {
            Log.w("LanreMex", "requestCellInfoUpdate failed: ${e.message}")
            // The fallback runs in its own coroutine, so the loop reaches its delay without
            // waiting for the scan.
            scope.launch(block = FallbackCellScanCoroutine(this@startAdaptivePolling, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
          }
        }

        delay(15_000L)
      }
    }
  }
