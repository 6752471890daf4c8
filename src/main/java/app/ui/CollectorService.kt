package app.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.sharedInstance
import com.priretor.service.DetectionService

/** Brings detection up at once for a screen that has just opened. */
object CollectorService {
    /**
     * Starts the detection service when no engine runs yet; otherwise runs one detection round now
     * so the screen gets a snapshot without waiting for the next tick.
     */
    fun requestInitImmediate(context: Context) {
        val engine = sharedInstance
        if (engine == null) {
            ContextCompat.startForegroundService(context, Intent(context, DetectionService::class.java))
        } else if (engine.running) {
            engine.analyze()
        }
    }
}
