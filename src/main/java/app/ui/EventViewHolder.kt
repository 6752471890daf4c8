/*
 * Looks up each child view of the item layout once, when the holder is created, so EventAdapter
 * can set texts, colours and the click listener on every bind without searching the layout again.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priretor.R

class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val itemRoot: View = itemView.findViewById(R.id.itemRoot)
    val typeText: TextView = itemView.findViewById(R.id.typeText)
    val levelText: TextView = itemView.findViewById(R.id.levelText)
    val timeText: TextView = itemView.findViewById(R.id.timeText)
    val descText: TextView = itemView.findViewById(R.id.descText)
    val cellText: TextView = itemView.findViewById(R.id.cellText)
    val actionButton: ImageView = itemView.findViewById(R.id.actionButton)
}
