package app.ui

import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.priretor.models.DetectionEvent
import com.priretor.ui.DisclaimerActivity
import kotlinx.coroutines.launch

/**
 * mode selects the action. For 0, target must be SharedPreferences and data a
 * DisclaimerActivity; any other value needs an EventAdapter and a DetectionEvent. A mismatch
 * throws ClassCastException.
 */
class ClickHandler(
    val mode: Int,
    val target: Any?,
    val data: Any?
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val activity = data as DisclaimerActivity
                (target as SharedPreferences).edit().putBoolean("disclaimer_accepted", true).apply()
                activity.lifecycleScope.launch {
                    acceptTerms(activity)
                }
            }
            else -> {
                val adapter = target as app.ui.EventAdapter
                val event = data as DetectionEvent
                adapter.onEventClick(event)
            }
        }
    }
}
