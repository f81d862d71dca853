package tv.vhx.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.util.SafeLinearLayoutManager

/**
 * The rows of the browse screen, each a collection shown by its own [BrowseRowAdapter]: the
 * featured row as a pager of large cells, the others as horizontal lists sharing one view pool.
 */
class BrowseAdapter(private val onActionListener: OnActionListener) : RecyclerView.Adapter<BrowseRowHolder>() {

    /**
     * rowPosition indexes the rows of this adapter, and position indexes the items within that
     * row.
     */
    interface OnActionListener {
        fun onItemClick(view: View, rowPosition: Int, position: Int)

        fun onTitleClick(view: View, rowPosition: Int)
    }

    /**
     * Each assignment rebinds every row, so BrowseFragment assigns only when the list actually
     * differs.
     */
    var rows: List<BrowseRowAdapter> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Plain rows share one pool so their cells are reused across rows; the featured row is not
     * given it, and its cells use another layout.
     */
    private val sharedViewPool = RecyclerView.RecycledViewPool()

    override fun getItemCount(): Int = rows.size

    /**
     * The view type follows the row, so a featured row never gets a holder made for a plain row.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position].useFeatureLayout) FEATURED_ROW else ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseRowHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == FEATURED_ROW) {
            val view = inflater.inflate(R.layout.browse_featured_row, parent, false)
            // The featured row auto-scrolls (BrowseFeaturedRowTimerTask) only with this manager.
            view.findViewById<RecyclerView>(R.id.featured_collection_view).layoutManager =
                SafeLinearLayoutManager(parent.context).apply { orientation = LinearLayoutManager.HORIZONTAL }
            BrowseRowHolder(view, onActionListener)
        } else {
            BrowseRowHolder(inflater.inflate(R.layout.browse_row, parent, false), onActionListener).apply {
                setRecycledViewPool(sharedViewPool)
            }
        }
    }

    override fun onBindViewHolder(holder: BrowseRowHolder, position: Int) {
        val row = rows[position]
        holder.bind(row, position, row.useFeatureLayout)
    }

    companion object {
        private const val ROW = 0
        private const val FEATURED_ROW = 1
    }
}
