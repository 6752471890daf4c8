package detection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Continuous sampling loop — runs [analyze] every 2 seconds.
 */
internal val DetectionEngine.runJitterSampling: suspend CoroutineScope.() -> Unit
    get() = {
        while (isActive) {
            analyze()
            // The delay starts after analyze returns, so the period is 2 s plus the analysis time.
            delay(2000)
        }
    }
