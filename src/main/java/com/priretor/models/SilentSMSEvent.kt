package com.priretor.models

/**
 * A silent (Type-0 / Class-0) SMS received by this device.
 */
data class SilentSMSEvent(
    val id: Long = 0,
    val timestampMs: Long,
    val originatingAddress: String?,
    val protocolId: Int,
    val dataCodingScheme: Int,
    val serviceCenter: String?,
)
