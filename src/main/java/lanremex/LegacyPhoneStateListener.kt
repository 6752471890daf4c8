/*
 * Adapts the deprecated PhoneStateListener callbacks to two receivers chosen by kind. For kind 0,
 * cell-info and service-state events are passed to LanreMex by launching coroutines on its scope.
 * For other kinds, service-state and signal-strength events go straight to JammingDetector on the
 * calling thread. Any event a kind does not handle falls through to the base listener.
 */
package lanremex

import android.telephony.CellInfo
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.util.Log
import kotlinx.coroutines.launch

/** PhoneStateListener shared by LanreMex (kind 0) and JammingDetector (kind 1). */
@Suppress("DEPRECATION")
class LegacyPhoneStateListener(private val kind: Int, private val target: Any) : PhoneStateListener() {
  /**
   * kind fixes the target type: 0 needs a LanreMex, anything else a JammingDetector; a
   * mismatched target throws ClassCastException on cast.
   */
  override fun onCellInfoChanged(cellInfo: List<CellInfo>?) {
    when (kind) {
      0 -> {
        if (cellInfo != null) {
          Log.d("LanreMex", "PhoneStateListener.onCellInfoChanged: ${cellInfo.size} cells")
          val monitor = target as LanreMex
          monitor.scope.launch(block = ReportCellsCoroutine(monitor, cellInfo, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
        }
      }
      else -> super.onCellInfoChanged(cellInfo)
    }
  }
  override fun onServiceStateChanged(state: ServiceState?) {
    when (kind) {
      0 -> {
        if (state != null) {
          Log.d("LanreMex", "PhoneStateListener.onServiceStateChanged: state=${state.state}")
          val monitor = target as LanreMex
          monitor.scope.launch(block = HandleServiceStateCoroutine(monitor, state, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
        }
      }
      else -> { if (state != null) (target as JammingDetector).onServiceState(state) }
    }
  }
  override fun onSignalStrengthsChanged(strength: SignalStrength?) {
    when (kind) {
      // Unlike the other two callbacks, this branch needs kind to be exactly 1. A kind of 2 still
      // forwards service state to the detector but sends signal strengths to the base class.
      1 -> {
        if (strength != null) (target as JammingDetector).onSignalStrength(strength)
      }
      else -> super.onSignalStrengthsChanged(strength)
    }
  }
}
