package detection

/** Kinds of evidence the engine records. */
enum class EvidenceType { SILENT_SMS }

enum class Severity { HIGH }

/** One evidence record: [details] is a JSON object text. */
data class EvidenceEntity(
    val type: EvidenceType,
    val timestamp: Long,
    val details: String,
    val severity: Severity,
)
