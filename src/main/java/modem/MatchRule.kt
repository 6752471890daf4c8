package modem

import com.priretor.models.AnomalyType

/** One match rule for printable text in a modem trace. */
data class Rule(
    val needle: String,
    val type: AnomalyType,
    /** Confidence in 0..1. */
    val conf: Double,
    val note: String,
    /** Further needles that must all appear as well (AND). */
    val requiresAll: List<String> = emptyList()
)
