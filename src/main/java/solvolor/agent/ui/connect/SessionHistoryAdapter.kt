/*
 * Binds session entries into rows for either the history list or the favorites list, a mode that
 * is fixed at construction. The caller owns the data. Taps, long presses and button clicks are
 * handed back through callbacks with the entry or its code, and the adapter only changes what it
 * shows through submitList. In history mode a row shows a relative time and a star. In favorites
 * mode it hides both and shows a delete button.
 */
package solvolor.agent.ui.connect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import solvolor.agent.R

class SessionHistoryAdapter(
    private var items: List<SessionEntry> = emptyList(),
    private val isFavoritesMode: Boolean,
    private val onSelect: (SessionEntry) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onToggleStar: (String) -> Unit,
    private val onRename: (SessionEntry) -> Unit = {},
    private val isStarred: (String) -> Boolean = { false }
) : RecyclerView.Adapter<SessionHistoryAdapter.VH>() {

    // Redraws every row without diffing. The caller must resubmit after a star toggle, because
    // isStarred is only checked during binding.
    fun submitList(newItems: List<SessionEntry>) {
        items = newItems
        notifyDataSetChanged()
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvIcon:   TextView   = view.findViewById(R.id.tvItemIcon)
        val tvName:   TextView   = view.findViewById(R.id.tvItemName)
        val tvCode:   TextView   = view.findViewById(R.id.tvItemCode)
        val tvDate:   TextView   = view.findViewById(R.id.tvItemDate)
        val btnStar:  ImageButton = view.findViewById(R.id.btnStar)
        val btnDelete:ImageButton = view.findViewById(R.id.btnDelete)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_session_history, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // An empty name falls back to the code, so every row shows a label.
        holder.tvName.text = item.name.ifEmpty { item.code }
        holder.tvCode.text = item.code

        if (!isFavoritesMode) {
            holder.tvDate.text = formatTime(item.timestamp)
            holder.tvDate.visibility = View.VISIBLE
        } else {
            holder.tvDate.visibility = View.GONE
        }

        if (isFavoritesMode) {
            holder.btnDelete.visibility = View.VISIBLE
            holder.btnStar.visibility   = View.GONE
        } else {
            holder.btnDelete.visibility = View.GONE
            holder.btnStar.visibility   = View.VISIBLE
            // The star icon reflects isStarred when the row is bound and does not follow later
            // changes until the row is rebound.
            holder.btnStar.setImageResource(
                if (isStarred(item.code))
                    android.R.drawable.btn_star_big_on
                else
                    android.R.drawable.btn_star_big_off)
        }

        // Listeners are reset on each bind so that a recycled holder acts on its current item
        // rather than on a previous one.
        holder.itemView.setOnClickListener {
            onSelect(item)
        }
        holder.itemView.setOnLongClickListener {
            onRename(item)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        holder.btnDelete.setOnClickListener {
            onDelete(item.code)
        }
        holder.btnStar.setOnClickListener {
            onToggleStar(item.code)
        }
    }

    // For example, a diff of 150000 ms gives "2 мин назад", and 7200000 ms gives "2 ч назад". A
    // day or more shows the date. A future timestamp gives a negative diff and lands in the first
    // branch.
    private fun formatTime(ts: Long): String {
        val now  = System.currentTimeMillis()
        val diff = now - ts
        return when {
            diff < 60_000L          -> "только что"
            diff < 3_600_000L       -> "${diff / 60_000} мин назад"
            diff < 86_400_000L      -> "${diff / 3_600_000} ч назад"
            else -> SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(Date(ts))
        }
    }
}
