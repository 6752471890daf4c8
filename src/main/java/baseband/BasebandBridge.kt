package baseband

import android.os.Handler
import android.os.HandlerThread
import app.tasks2.TaskDispatcher
import com.priretor.models.AnomalyEvent
import com.priretor.models.AnomalyType
import com.priretor.models.SilentSMSEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** One 152-byte record from the baseband IMSI guard device (little-endian). */
data class BasebandPacket(
    val magic: Int, val version: Int, val sim: Int, val seq: Int,
    val msgType: Int, val value: Int, val value2: Int,
    val address: String, val serviceCenter: String,
)

/** A latency sample measured by the modem: round trip in ms, probe timeout in µs. */
data class BasebandSample(val rttMs: Double, val ptoUs: Long)

/**
 * Reads the modem's IMSI guard channel (/dev/ccci_ipc_imsi_guard) on its own thread
 * (TaskDispatcher kind 11). Where the device is missing the reader retries with back-off and then
 * marks the bridge inactive.
 */
class BasebandBridge {
    @Volatile var running = false
    @Volatile var active = false
    @Volatile var messageCount = 0
    @Volatile var silentSmsCount = 0
    var handlerThread: HandlerThread? = null

    val rawFlow = MutableSharedFlow<BasebandPacket>(extraBufferCapacity = 64)
    val anomalyFlow = MutableSharedFlow<AnomalyEvent>(extraBufferCapacity = 64)
    val silentSmsEvents = MutableSharedFlow<SilentSMSEvent>(extraBufferCapacity = 16)
    val sampleEvents = MutableSharedFlow<BasebandSample>(extraBufferCapacity = 64)

    fun start() {
        if (running) return
        running = true
        active = true
        handlerThread = HandlerThread("ImsiGuardBridge").also {
            it.start()
            Handler(it.looper).post(TaskDispatcher(11, this))
        }
    }

    /**
     * Signalling records become anomalies; silent SMS and latency records go to their own flows
     * and give null.
     */
    fun toAnomaly(packet: BasebandPacket): AnomalyEvent? {
        val tag = "[BASEBAND] sim=${packet.sim}"
        return when (packet.msgType) {
            MSG_IDENTITY_REQUEST -> AnomalyEvent(AnomalyType.NAS_IDENTITY_REQUEST, 0.95,
                details = "$tag identity request (type ${packet.value})")
            MSG_NAS_REJECT -> AnomalyEvent(AnomalyType.NAS_REJECT, if (packet.value == 9) 0.9 else 0.75,
                details = "$tag NAS reject cause #${packet.value}")
            MSG_PAGING_IMSI -> AnomalyEvent(AnomalyType.PAGING_IDENTITY, 0.85, details = "$tag paging by IMSI")
            MSG_RAT_DOWNGRADE -> AnomalyEvent(AnomalyType.MODEM_RAT_DOWNGRADE, 0.75,
                details = "$tag RAT downgrade ${packet.value} → ${packet.value2}")
            MSG_SILENT_SMS -> {
                silentSmsCount++
                silentSmsEvents.tryEmit(SilentSMSEvent(
                    timestampMs = System.currentTimeMillis(),
                    originatingAddress = packet.address.ifEmpty { null },
                    protocolId = packet.value,
                    dataCodingScheme = packet.value2,
                    serviceCenter = packet.serviceCenter.ifEmpty { null },
                ))
                null
            }
            MSG_RTT_SAMPLE -> {
                sampleEvents.tryEmit(BasebandSample(packet.value / 1000.0, packet.value2.toLong()))
                null
            }
            else -> null
        }
    }

    companion object {
        const val PACKET_SIZE = 152
        const val MSG_IDENTITY_REQUEST = 1
        const val MSG_NAS_REJECT = 2
        const val MSG_PAGING_IMSI = 3
        const val MSG_RAT_DOWNGRADE = 4
        const val MSG_SILENT_SMS = 5
        const val MSG_RTT_SAMPLE = 6

        /** Layout: 7 ints (magic, version, sim, seq, type, value, value2), then two 32-byte ASCII fields. */
        fun parse(buffer: ByteArray): BasebandPacket? {
            if (buffer.size < PACKET_SIZE) return null
            val b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
            fun text(at: Int) = String(buffer, at, 32, Charsets.US_ASCII).substringBefore('\u0000').trim()
            return BasebandPacket(b.int, b.int, b.int, b.int, b.int, b.int, b.int, text(28), text(60))
        }
    }
}
