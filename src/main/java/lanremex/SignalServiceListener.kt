/*
 * Forwards API 31+ service-state and signal-strength callbacks straight to JammingDetector, on the
 * executor the callback was registered with, without filtering. It is the TelephonyCallback
 * counterpart of the legacy listener's kind 1 path.
 */
package lanremex

import android.os.Build
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi

// ── JammingDetector — Internal Callback ────────────────────────

@RequiresApi(Build.VERSION_CODES.S)
  class SignalServiceListener(private val detector: JammingDetector) : TelephonyCallback(),
    TelephonyCallback.SignalStrengthsListener,
    TelephonyCallback.ServiceStateListener {

    override fun onServiceStateChanged(serviceState: ServiceState) {
      detector.onServiceState(serviceState)
    }

    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
      detector.onSignalStrength(signalStrength)
    }
  }
