/*
 * Stores a silent SMS event as a HIGH-severity evidence record whose details are a JSON string,
 * writing on the IO dispatcher and then logging the bridge's running count.
 */
package detection

import android.util.Log
import com.priretor.models.SilentSMSEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun DetectionEngine.persistSilentSms(event: SilentSMSEvent) {
    withContext(Dispatchers.IO) {
        insertEvidence(
            EvidenceEntity(
                type = EvidenceType.SILENT_SMS,
                timestamp = event.timestampMs,
                details = JSONObject().apply {
                    // The JSON keys differ from the event fields: protocolId goes under rawType,
                    // dataCodingScheme under sms_type and serviceCenter under layer.
                    put("rawType", event.protocolId)
                    put("sender", event.originatingAddress)
                    put("sms_type", event.dataCodingScheme)
                    put("layer", event.serviceCenter)
                }.toString(),
                severity = Severity.HIGH,
            )
        )
    }
    // Runs only after withContext returns, so this log follows the completed insert.
    Log.e("DetectionEngine", "🔴 Silent SMS persisted to evidence database (total: ${imsiGuardBridge.silentSmsCount})")
}
