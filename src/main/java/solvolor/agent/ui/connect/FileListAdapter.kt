/*
 * Shows FileItem rows in a RecyclerView using the platform two-line list layout, with the name on
 * top and the size label below, and hands the tapped item to onClick. updateItems replaces the
 * whole list and rebinds every row.
 */
package solvolor.agent.ui.connect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class FileListAdapter(
    private val onClick: (FileItem) -> Unit,
) : RecyclerView.Adapter<FileListAdapter.VH>() {

    private val items = mutableListOf<FileItem>()

    /**
     * Copies newItems into the adapter's own list, so later changes to the caller's list do not
     * show until this is called again.
     */
    fun updateItems(newItems: List<FileItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.text1.text = item.name
        holder.text2.text = item.displaySize
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val text1: TextView = view.findViewById(android.R.id.text1)
        val text2: TextView = view.findViewById(android.R.id.text2)
    }
}
