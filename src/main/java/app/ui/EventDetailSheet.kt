/*
 * Turns a DetectionEvent into a bottom sheet. newInstance flattens the event into argument keys,
 * the lazy event property rebuilds it from those same keys on first use, and onCreateView fills
 * the title, level, description and detail rows from it. The key strings in newInstance and in the
 * event property must stay identical. Arguments must be set before the view is created, because
 * requireArguments throws otherwise.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priretor.R
import com.priretor.models.DetectionEvent
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bottom sheet with one event's details. The event travels in the arguments, so the sheet
 * survives recreation; Delete removes it through [removeEvent] and refreshes the event list.
 */
class EventDetailSheet : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(event: DetectionEvent) = EventDetailSheet().apply {
            arguments = Bundle().apply {
                putLong("id", event.id)
                putLong("timestampMs", event.timestampMs)
                putString("threatLevel", event.threatLevel)
                putInt("confidence", event.confidence)
                putString("anomalyTypes", event.anomalyTypes)
                putString("description", event.description)
                putString("cellKey", event.cellKey)
                // The two jitter values are nullable, so each key is written only when a value is
                // present; the event property uses the key's absence to restore null.
                event.jitterMeanMs?.let { putDouble("jitterMeanMs", it) }
                event.jitterStdDev?.let { putDouble("jitterStdDev", it) }
            }
        }
    }

    /**
     * Built on first access, which is onCreateView. String keys that come back null become empty
     * strings, except cellKey, which stays nullable.
     */
    private val event: DetectionEvent by lazy {
        val a = requireArguments()
        DetectionEvent(
            a.getLong("id"), a.getLong("timestampMs"), a.getString("threatLevel") ?: "",
            a.getInt("confidence"), a.getString("anomalyTypes") ?: "", a.getString("description") ?: "",
            a.getString("cellKey"),
            if (a.containsKey("jitterMeanMs")) a.getDouble("jitterMeanMs") else null,
            if (a.containsKey("jitterStdDev")) a.getDouble("jitterStdDev") else null
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.sheet_event_detail, container, false)
        val e = event
        // Splits on commas and trims each piece, so "JITTER ,TOWER" becomes "JITTER, TOWER".
        v.findViewById<TextView>(R.id.sheetTitle).text = e.anomalyTypes.split(",").joinToString(", ") { it.trim() }
        // Same level names and colours as the list rows; anything unrecognised is NORMAL.
        val (level, color) = when (e.threatLevel) {
            "CRITICAL" -> "CRITICAL" to R.color.threat_critical
            "SUSPICIOUS" -> "SUSPICIOUS" to R.color.threat_suspicious
            "ELEVATED" -> "ELEVATED" to R.color.threat_elevated
            else -> "NORMAL" to R.color.threat_normal
        }
        v.findViewById<TextView>(R.id.sheetLevel).apply {
            text = level
            setTextColor(ContextCompat.getColor(context, color))
        }
        v.findViewById<TextView>(R.id.sheetDescription).text = e.description
        v.findViewById<TextView>(R.id.sheetDetails).text = buildList {
            // Formatted day first, in the device's default time zone and with the default locale.
            val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(e.timestampMs))
            add(getString(R.string.event_time, time))
            add(getString(R.string.event_confidence, e.confidence))
            add(getString(R.string.event_types, e.anomalyTypes))
            e.cellKey?.let { add(getString(R.string.event_cell, it)) }
            val mean = e.jitterMeanMs
            // The cell and jitter rows are added only when cellKey is non-null and the mean is
            // above zero; a missing standard deviation is shown as 0.0.
            if (mean != null && mean > 0.0) add(getString(R.string.event_jitter, mean, e.jitterStdDev ?: 0.0))
        }.joinToString("\n")
        v.findViewById<Button>(R.id.sheetDelete).setOnClickListener {
            // The list showed this sheet from the same fragment manager; its view scope runs the
            // delete, so the removal outlives this sheet and the list refreshes after it.
            val list = parentFragmentManager.fragments.firstOrNull { it is EventListFragment } as EventListFragment?
            list?.viewLifecycleOwnerLiveData?.value?.lifecycleScope?.launch { removeEvent(list, e) }
            // Runs right after the launch without waiting for the delete. When no
            // EventListFragment or no list view is found, nothing is deleted but the sheet still
            // closes.
            dismiss()
        }
        return v
    }
}
