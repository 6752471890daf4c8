package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Child views are looked up once per holder, so rebinding a recycled row does not search the view
 * tree again.
 */
class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val itemRoot: View = itemView.findViewById(2131296797)
    val typeText: TextView = itemView.findViewById(2131296465)
    val levelText: TextView = itemView.findViewById(2131296799)
    val timeText: TextView = itemView.findViewById(2131296464)
    val descText: TextView = itemView.findViewById(2131296459)
    val cellText: TextView = itemView.findViewById(2131296460)
    val actionButton: ImageView = itemView.findViewById(2131296418)
}
