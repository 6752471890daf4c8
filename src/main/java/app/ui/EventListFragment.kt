/*
 * Shows a filterable list of detection events with a count and an empty-state message.
 * onCreateView inflates the layout and builds the view binding by hand, failing fast if any
 * expected view is absent, and onViewCreated wires the adapter, the filter chips and the first
 * load. Loading runs in the view lifecycle scope on creation and again on each resume. The events
 * and filter fields are shared state that applyFilter turns into the visible list, so anything
 * that changes them must then call applyFilter.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.priretor.databinding.EventsBinding
import com.priretor.R
import com.priretor.models.DetectionEvent
import kotlinx.coroutines.launch

class EventListFragment : Fragment() {

    private var _binding: EventsBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so binding, and with it applyFilter, may
     * only be used between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: EventAdapter
    /**
     * Both fields are public and read by applyFilter; the chips use the codes ALL, CELL, JITTER,
     * JAMMING and CARRIER, and any code applyFilter doesn't match shows every event.
     */
    var events = listOf<DetectionEvent>()
    var filter = "ALL"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_events, container, false)

        // Every bound view must be present in the inflated layout
        fun <T : View> findRequired(id: Int): T =
            ViewBindings.findChildViewById<T>(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val emptyState = findRequired<TextView>(R.id.emptyState)
        val summary = findRequired<TextView>(R.id.summary)
        val eventList = findRequired<RecyclerView>(R.id.eventList)
        val filterAll = findRequired<TextView>(R.id.filterAll)
        val filterCarrier = findRequired<TextView>(R.id.filterCarrier)
        val filterCell = findRequired<TextView>(R.id.filterCell)
        val filterJamming = findRequired<TextView>(R.id.filterJamming)
        val filterJitter = findRequired<TextView>(R.id.filterJitter)
        // filterRow isn't kept in the binding; this lookup only checks that it exists.
        findRequired<LinearLayout>(R.id.filterRow)

        // The layout's root must be a NestedScrollView or this cast throws ClassCastException.
        val scrollRoot = root as NestedScrollView
        _binding = EventsBinding(
            scrollRoot,
            emptyState,
            summary,
            eventList,
            filterAll,
            filterCarrier,
            filterCell,
            filterJamming,
            filterJitter
        )
        return scrollRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping an event opens its detail sheet; if the host activity isn't an AppCompatActivity
        // nothing is shown.
        adapter = EventAdapter { event ->
            val sheet = EventDetailSheet.newInstance(event)
            (requireActivity() as? AppCompatActivity)?.let {
                sheet.show(it.supportFragmentManager, "event_detail")
            }
        }
        binding.eventList.layoutManager = LinearLayoutManager(requireContext())
        binding.eventList.adapter = adapter

        // Filter chip click handling
        val filterChips = mapOf(
            binding.filterAll to "ALL",
            binding.filterCell to "CELL",
            binding.filterJitter to "JITTER",
            binding.filterJamming to "JAMMING",
            binding.filterCarrier to "CARRIER"
        )

        filterChips.forEach { (chip, filter) ->
            // Restyles every chip, selects this one and applies its filter
            chip.setOnClickListener(FilterClickListener(this, filter, filterChips, chip))
        }

        // Initial load
        viewLifecycleOwner.lifecycleScope.launch {
            loadEvents()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the fragment resumes, so the list is refreshed each time the screen
        // returns to the foreground.
        viewLifecycleOwner.lifecycleScope.launch {
            loadEvents()
        }
    }

    private suspend fun loadEvents() {
        // Only 500 events are fetched (off the main thread, LoadEventsSuspend), and filters narrow
        // that set rather than the whole table.
        app.ui.loadEvents(this)
    }

    fun applyFilter() {
        // An event matches a category if any of its anomaly types is in that category's set, so
        // one event can appear under several chips: types JITTER_SHIFT and CELL_CHANGE match both
        // JITTER and CELL.
        val filtered = when (filter) {
            "CELL" -> events.filter {
                it.anomalyTypes.contains("UNKNOWN_CELL") ||
                it.anomalyTypes.contains("RAPID_CELL_CHANGE") ||
                it.anomalyTypes.contains("DOWNGRADE_2G") ||
                it.anomalyTypes.contains("CELL_CHANGE")
            }
            "JITTER" -> events.filter {
                it.anomalyTypes.contains("JITTER_SHIFT") ||
                it.anomalyTypes.contains("REAUTH_INFERRED") ||
                it.anomalyTypes.contains("GUTI_REALLOC_INFERRED") ||
                it.anomalyTypes.contains("TAU_INFERRED")
            }
            "JAMMING" -> events.filter {
                it.anomalyTypes.contains("JAMMING_DETECTED")
            }
            "CARRIER" -> events.filter {
                it.anomalyTypes.contains("MCC_MNC_ANOMALY") ||
                it.anomalyTypes.contains("SIGNAL_ANOMALY")
            }
            else -> events
        }

        // Pluralises the count: 1 gives "1 event", while 0 or 3 give "0 events" or "3 events".
        binding.summary.text = "${filtered.size} event${if (filtered.size != 1) "s" else ""}"

        // An empty result swaps the list for the empty-state text rather than showing a blank
        // list.
        if (filtered.isEmpty()) {
            binding.emptyState.visibility = View.VISIBLE
            binding.eventList.visibility = View.GONE
        } else {
            binding.emptyState.visibility = View.GONE
            binding.eventList.visibility = View.VISIBLE
        }

        adapter.events = filtered
        // The whole list is replaced, so every row is rebound.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so nothing holds the destroyed views, since the fragment
        // itself can outlive its view.
        _binding = null
    }
}
