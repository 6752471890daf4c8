/*
 * Persists each silent SMS event from the bridge; a newer event cancels an unfinished persist.
 */
package detection

import kotlinx.coroutines.flow.collectLatest

internal suspend fun DetectionEngine.collectEvidence() {
    imsiGuardBridge.silentSmsEvents.collectLatest { event ->
        persistSilentSms(event)
    }
}
