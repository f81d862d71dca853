package tv.vhx

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list row that can show an item as locked: its lock overlay, when the row has one, is shown
 * only for locked items.
 */
open class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Looked up once per holder. It is null for rows without lock_overlay, which makes decideLock
     * do nothing.
     */
    private val lockOverlay: View? = itemView.findViewById(R.id.lock_overlay)

    fun decideLock(locked: Boolean) {
        lockOverlay?.visibility = if (locked) View.VISIBLE else View.GONE
    }
}
