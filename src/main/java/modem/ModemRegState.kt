package modem

/** Modem registration state snapshot. */
data class ModemRegState(
    val csStat: Int,
    val psStat: Int,
    val eAct: Int,
    val causeType: Int,
    val rejectCause: Int,
    val ciKey: String,
    val roamIndicator: Int,
    val updatedMs: Long
)
