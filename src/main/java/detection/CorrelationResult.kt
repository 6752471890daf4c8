package detection

import com.priretor.models.AnomalyEvent
import com.priretor.models.ThreatLevel

/**
 * Result of anomaly correlation analysis — produced by [AnomalyCorrelator].
 */
data class CorrelationResult(
    val threatLevel: ThreatLevel,
    val confidence: Int,
    val correlatedAnomalies: List<AnomalyEvent>,
    val windowAnomalyCount: Int,
    val isDecaying: Boolean,
)
