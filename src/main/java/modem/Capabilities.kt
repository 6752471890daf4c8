package modem

/**
 * Snapshot of what the modem backend can and can't do on this device.
 */
data class Capabilities(
    val rootAvailable: Boolean = false,
    val selinuxEnforcing: Boolean = true,
    val radioLogReadable: Boolean = false,
    val basebandIsMtk: Boolean = false,
    val basebandVersion: String = "",
    val atPortsPresent: Boolean = false,
    val ccmniInterfaces: List<String> = emptyList(),
    val tcpdumpPresent: Boolean = false,
)
