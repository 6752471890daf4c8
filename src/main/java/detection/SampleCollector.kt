/*
 * Feeds each bridge sample's rttMs and ptoUs into the jitter analyzer; a newer sample cancels an
 * unfinished add.
 */
package detection

import kotlinx.coroutines.flow.collectLatest

internal suspend fun DetectionEngine.collectSamples() {
    imsiGuardBridge.sampleEvents.collectLatest { sample ->
        jitterAnalyzer.addSample(sample.rttMs, sample.ptoUs)
    }
}
