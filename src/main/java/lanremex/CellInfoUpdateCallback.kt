/*
 * Hands the result of a single cell-info update request to LanreMex's scope. Reported cells go to
 * the recording coroutine, and an error starts the fallback scan.
 */
package lanremex

import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.util.Log
import kotlinx.coroutines.launch

/** Receives the results of TelephonyManager.requestCellInfoUpdate for a LanreMex. */
class CellInfoUpdateCallback(private val monitor: LanreMex) : TelephonyManager.CellInfoCallback() {
  override fun onCellInfo(cellInfo: MutableList<CellInfo>) {
    Log.d("LanreMex", "requestCellInfoUpdate callback: ${cellInfo.size} cells")
    monitor.scope.launch(block = RecordCellsCoroutine(monitor, cellInfo, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
  }

  override fun onError(errorCode: Int, detail: Throwable?) {
    Log.w("LanreMex", "requestCellInfoUpdate error: code=$errorCode detail=${detail?.message}")
    // The error code is only logged, and the fallback scan runs whatever the code is.
    monitor.scope.launch(block = FallbackCellScanCoroutine(monitor, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
  }
}
