package lanremex

import android.content.Context
import android.net.ConnectivityManager
import detection.NetworkTransitionCallback
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import com.priretor.models.Confidence

/**
 * ReauthDetector — re-authentication inference
 *
 * Detects re-authentication events by watching for a connectivity drop
 * followed by re-establishment within a short window, and bursts of
 * network state changes that suggest an identity refresh.
 */
class ReauthDetector(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var lastDropMillis = 0L
    var restoredMillis = 0L
    private var pendingReconnect = false
    val transitionTimes = mutableListOf<Long>()

    var listener: NetworkTransitionCallback? = null

    fun detect(): ArrayList<AnomalyEvent> {
        val anomalies = arrayListOf<AnomalyEvent>()
        val now = System.currentTimeMillis()

        // Detect quick drop-and-restore pattern
        if (lastDropMillis > 0 && restoredMillis > lastDropMillis) {
            val gap = restoredMillis - lastDropMillis
            if (gap < 2000L && now - restoredMillis < 5000) {
                // Shorter gaps score higher. A 500 ms gap gives 1 - 500/2000 = 0.75.
                val confidence = Confidence.calculate(
                    quantizedStrength = 1.0 - (gap.toDouble() / 2000L),
                    patternStrength = 0.2,
                    recencyFactor = 0.7
                )
                anomalies.add(
                    AnomalyEvent(
                        AnomalyType.REAUTH_INFERRED,
                        confidence,
                        now,
                        "Connection dropped and restored in ${gap}ms — possible re-authentication"
                    )
                )
            }
        }

        // Detect rapid-fire network state changes
        val recentChanges = transitionTimes.count {
            // Only changes within the last 3 s count.
            now - it < CYCLING_WINDOW_MS
        }

        if (recentChanges >= 3) {
            // 3 changes give 0.33 and 9 give 1.0. More than 9 exceed 1.0.
            val confidence = Confidence.calculate(
                quantizedStrength = recentChanges.toDouble() / 9.0,
                patternStrength = 0.2,
                recencyFactor = 0.6
            )
            anomalies.add(
                AnomalyEvent(
                    AnomalyType.GUTI_REALLOC_INFERRED,
                    confidence,
                    now,
                    "$recentChanges network state changes in 3s — possible identity refresh"
                )
            )
        }

        return anomalies
    }

    companion object {
        /** Transitions older than this are pruned (by NetworkTransitionCallback); detect() counts 3 s. */
        const val CYCLING_WINDOW_MS = 3000L
    }
}
