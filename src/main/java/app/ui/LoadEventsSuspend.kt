/*
 * Fetches up to 500 recent events off the calling thread, then stores them on the fragment and
 * reapplies its filter.
 */
package app.ui

import com.priretor.storage.EventDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadEvents(fragment: EventListFragment) {
    fragment.events = withContext(Dispatchers.IO) {
        val ctx = fragment.requireContext()
        EventDatabase.get(ctx).detectionEventDao().getRecent(500)
    }
    fragment.applyFilter()
}
