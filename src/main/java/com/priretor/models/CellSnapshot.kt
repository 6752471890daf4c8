package com.priretor.models

/**
 * Immutable snapshot of a cellular base station observation.
 */
data class CellSnapshot(
    val type: String,
    val mcc: Int,
    val mnc: Int,
    val cellId: Long,
    val areaCode: Int,
    val pci: Int = -1,
    val earfcn: Int = -1,
    val bandwidth: Int = -1,
    val rsrp: Int = -999,
    val rsrq: Int = -999,
    val timestampMs: Long = System.currentTimeMillis()
) {
    /**
     * NR allows 36-bit cell IDs; every other type is capped at 28 bits.
     */
    private val maxCellId: Long
        get() = when (type.uppercase()) {
            "NR" -> 0xFFFFFFFFFL
            else -> 0x0FFFFFFFL
        }

    /**
     * NR tracking area codes take 24 bits; every other type's area code takes 16.
     */
    fun isValid(): Boolean {
        return mcc in 200..799 && mnc in 0..999 && cellId > 0 && cellId <= maxCellId &&
            areaCode in 1..(if (type.uppercase() == "NR") 0xFFFFFF else 65535)
    }

    /**
     * The key omits type and signal readings, so repeat observations of one cell share it.
     */
    fun key(): String = "${mcc}_${mnc}_${cellId}_${areaCode}"
}
