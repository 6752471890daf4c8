/*
 * Binds detection events to rows inflated from one item layout. onCreateViewHolder builds an
 * EventViewHolder, and onBindViewHolder fills it from the event at that position: a short type
 * label, a threat label with colours, a time and a detail line.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.priretor.R
import com.priretor.models.DetectionEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EventAdapter(
    val onEventClick: (DetectionEvent) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val dateFullFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

    var events: List<DetectionEvent> = emptyList()

    override fun getItemCount() = events.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder returns only EventViewHolder instances.
        val vh = holder as EventViewHolder
        val event = events[position]
        val ctx = vh.itemView.context

        // Matching ignores case and the first hit wins, so "jamming,signal_loss" becomes
        // "JAMMING", not "SIGNAL"; a string with none of the keys, even an empty one, gives
        // "EVENT".
        val typeName = event.anomalyTypes.uppercase().let { t ->
            when {
                t.contains("JAMMING") -> "JAMMING"
                t.contains("JITTER") -> "JITTER"
                t.contains("UNKNOWN_CELL") || t.contains("RAPID_CELL") -> "CELL"
                t.contains("DOWNGRADE") -> "2G"
                t.contains("MCC_MNC") -> "CARRIER"
                t.contains("SIGNAL") -> "SIGNAL"
                t.contains("REAUTH") || t.contains("GUTI") || t.contains("TAU") -> "NETWORK"
                else -> "EVENT"
            }
        }
        vh.typeText.text = typeName

        // Exact, case-sensitive match, so any other value, such as lower-case "critical", falls
        // back to NORMAL; only NORMAL uses a text colour that differs from its background colour.
        val (levelName, textColorRes, bgColorRes) = when (event.threatLevel) {
            "CRITICAL" -> Triple("CRITICAL", R.color.threat_critical, R.color.threat_critical)
            "SUSPICIOUS" -> Triple("SUSPICIOUS", R.color.threat_suspicious, R.color.threat_suspicious)
            "ELEVATED" -> Triple("ELEVATED", R.color.threat_elevated, R.color.threat_elevated)
            else -> Triple("NORMAL", R.color.text_normal, R.color.threat_normal)
        }
        vh.levelText.text = levelName
        vh.levelText.setTextColor(ContextCompat.getColor(ctx, textColorRes))

        val bg = vh.itemRoot.background
        // Backgrounds of any other drawable type are left untinted.
        if (bg is android.graphics.drawable.GradientDrawable) {
            // Rows inflated from one drawable share its state: mutate so each row keeps its own tint.
            bg.mutate()
            bg.setColor(ContextCompat.getColor(ctx, bgColorRes))
        }

        // Only the time of day is shown, so events from different days can look alike.
        vh.timeText.text = dateFormat.format(Date(event.timestampMs))

        vh.descText.text = event.description

        // The detail line stays visible in every branch and prefers the cell key, then a positive
        // jitter mean, then confidence alone; with no cell key, a mean of 12.34 and a null
        // deviation it reads "Jitter: 12.3ms (σ=0.0)".
        val cellKey = event.cellKey
        if (cellKey != null) {
            vh.cellText.text = "Cell: ${cellKey} | Confidence: ${event.confidence}%"
            vh.cellText.visibility = View.VISIBLE
        } else {
            val jitterMean = event.jitterMeanMs
            if (jitterMean != null && jitterMean > 0.0) {
                vh.cellText.text = "Jitter: ${String.format("%.1f", jitterMean)}ms (σ=${String.format("%.1f", event.jitterStdDev ?: 0.0)}) | Confidence: ${event.confidence}%"
                vh.cellText.visibility = View.VISIBLE
            } else {
                vh.cellText.text = "Confidence: ${event.confidence}%"
                vh.cellText.visibility = View.VISIBLE
            }
        }

        // Holders are reused, so the listener is replaced on each bind with one built from the
        // event now bound.
        vh.actionButton.setOnClickListener(ClickHandler(1, this, event))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false)
        return EventViewHolder(view)
    }
}
