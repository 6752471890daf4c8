/*
 * Handles a tap on one filter chip: it stores that filter on the fragment and restyles every chip
 * so only activeView looks selected, while the others go back to the chip drawable. Then it asks
 * the fragment to reapply its filter. Restyling is skipped when the fragment has no context, but
 * filtering still runs.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.priretor.R

class FilterClickListener(
    private val fragment: EventListFragment,
    private val filter: String,
    private val filters: Map<TextView, String>,
    private val activeView: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.filter = filter
        val ctx = fragment.context
        if (ctx != null) {
            filters.keys.forEach { tv ->
                if (tv == activeView) {
                    tv.setBackgroundColor(ContextCompat.getColor(ctx, R.color.chip_selected_bg))
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.chip_selected_text))
                } else {
                    tv.setBackgroundResource(R.drawable.bg_chip)
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.chip_unselected_text))
                }
            }
        }
        fragment.applyFilter()
    }
}
