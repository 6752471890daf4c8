/*
 * Deletes one event from the database on the IO dispatcher. It then drops every entry with that id
 * from the fragment's list instead of reloading, and reapplies the filter.
 */
package app.ui

import com.priretor.models.DetectionEvent
import com.priretor.storage.EventDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeEvent(fragment: EventListFragment, event: DetectionEvent) {
    withContext(Dispatchers.IO) {
        val ctx = fragment.requireContext()
        EventDatabase.get(ctx).detectionEventDao().deleteById(event.id)
    }
    fragment.events = fragment.events.filter { it.id != event.id }
    fragment.applyFilter()
}
