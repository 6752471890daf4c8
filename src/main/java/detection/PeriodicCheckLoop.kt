package detection

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Periodic probe loop — runs [probeRound] every 5 seconds unless sampling
 * is paused.
 */
internal suspend fun JitterAnalyzer.runPeriodicChecks(): Unit = coroutineScope {
    while (isActive) {
        if (!stopRequested) {
            probeRound()
        }
        // The delay also runs while stopped, so stopRequested is rechecked every 5 s and clearing
        // it resumes probing within 5 s.
        delay(5000)
    }
}
