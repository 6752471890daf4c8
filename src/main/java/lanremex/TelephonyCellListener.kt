/*
 * Receives API 31+ cell-info and service-state changes for LanreMex, logs them, and launches one
 * coroutine per event on the monitor's scope, so the callback returns without waiting. It mirrors
 * the legacy listener's kind 0 path.
 */
package lanremex

import android.os.Build
import android.telephony.CellInfo
import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import android.util.Log
import androidx.annotation.RequiresApi
import kotlinx.coroutines.launch

// ── Internal: API 31+ Callbacks ─────────────────────────────────

@RequiresApi(Build.VERSION_CODES.S)
  class TelephonyCellListener(private val monitor: LanreMex) : TelephonyCallback(),
    TelephonyCallback.CellInfoListener,
    TelephonyCallback.ServiceStateListener {

    override fun onCellInfoChanged(cellInfo: MutableList<CellInfo>) {
      Log.d("LanreMex", "CellInfoListener: ${cellInfo.size} cells")
      monitor.scope.launch(block = StoreCellsCoroutine(monitor, cellInfo, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
    }

    override fun onServiceStateChanged(state: ServiceState) {
      // Roaming and operator name are only logged here; the coroutine gets the whole ServiceState.
      Log.d("LanreMex", "ServiceState changed: state=${state.state} roaming=${state.roaming} " +
        "operator=${state.operatorAlphaLong}")
      monitor.scope.launch(block = ServiceStateCoroutine(monitor, state, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
    }
  }
