/*
 * Returns true when an item is older than a fixed age before referenceMs, with kind choosing both
 * the input type and the age limit; kinds 0 and 2 read the timestamp from an anomaly event or a
 * jamming pattern, and the others take a numeric timestamp.
 */
package detection

import lanremex.JammingPattern
import com.priretor.models.AnomalyEvent

class TimeWindowFilter(
    val kind: Int,
    val referenceMs: Long,
) : (Any?) -> Boolean {

    override fun invoke(o: Any?): Boolean {
        when (kind) {
            0 -> {
                val event = o as AnomalyEvent
                // The test is strictly greater, so an event exactly 10,000 ms old returns false.
                return referenceMs - event.timestampMs > 10_000L
            }
            1 -> {
                val timestamp = (o as Number).toLong()
                return referenceMs - timestamp > 120_000L
            }
            2 -> {
                val pattern = o as JammingPattern
                return referenceMs - pattern.timestampMs > 300_000L
            }
            3 -> {
                val timestamp = (o as Number).toLong()
                return referenceMs - timestamp > 300_000L
            }
            // Kind 4 and every unlisted kind share the same 6,000 ms limit.
            4 -> {
                val timestamp = (o as Number).toLong()
                return referenceMs - timestamp > 6_000L
            }
            else -> {
                val timestamp = (o as Number).toLong()
                return referenceMs - timestamp > 6_000L
            }
        }
    }
}
