/*
 * Holds the items of one collection and builds a cell per item, sized from the screen width.
 * bindAdapterToRow gives it the row index each cell reports on click. For a featured row,
 * attaching to a RecyclerView starts the BrowseRowUpdateTask and the BrowseFeaturedRowTimerTask,
 * and detaching stops them, so both run only while the row is attached.
 */
package tv.vhx.browse

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.util.Device

/**
 * The cells of one browse row: the items of [collection]. A featured row polls its collection
 * (live events change state) and scrolls by itself while it is on screen.
 */
class BrowseRowAdapter(
    val product: Product,
    val collection: Collection,
    val useFeatureLayout: Boolean,
    private val onActionListener: BrowseAdapter.OnActionListener,
    val isContinueWatching: Boolean = false
) : RecyclerView.Adapter<BrowseItemHolder>() {

    /**
     * Any new list, even an equal one, rebinds the whole row.
     */
    var items: List<Item> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Non-null only between attach and detach. Only those callbacks change it.
     */
    var attachedRecyclerView: RecyclerView? = null
        private set

    /**
     * -1 until bindAdapterToRow is called. Every cell receives it so that clicks report their row.
     */
    private var rowPosition = -1

    private val updateTask = BrowseRowUpdateTask(this)

    /**
     * Redraws only when the index really changes, so rebinding a holder to the same row costs
     * nothing.
     */
    fun bindAdapterToRow(rowPosition: Int) {
        if (this.rowPosition != rowPosition) {
            this.rowPosition = rowPosition
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        // Only featured rows poll and auto-scroll.
        if (useFeatureLayout) {
            updateTask.start()
            BrowseFeaturedRowTimerTask.create(recyclerView)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        attachedRecyclerView = null
        if (useFeatureLayout) {
            updateTask.stop()
            BrowseFeaturedRowTimerTask.destroy()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseItemHolder {
        val layout = if (useFeatureLayout) R.layout.browse_featured_cell else R.layout.browse_cell
        return BrowseItemHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false), useFeatureLayout, onActionListener)
    }

    override fun onBindViewHolder(holder: BrowseItemHolder, position: Int) {
        // Clears the reused holder first so nothing of its previous item remains.
        holder.clear()
        // Phones show about two and a half cells of a row, tablets four and a half.
        val cellsPerScreen = if (Device.type == Device.Type.TABLET) 4.5f else 2.5f
        // For example, a 1080 px wide phone gives 1080 / 2.5 = 432 px per cell, and a 1800 px
        // tablet gives 1800 / 4.5 = 400 px.
        val browseItemWidth = (holder.itemView.resources.displayMetrics.widthPixels / cellsPerScreen).toInt()
        // Continue-watching cells get no collection, as their Collection is only local.
        holder.bind(items[position], rowPosition, collection.takeUnless { isContinueWatching }, browseItemWidth, isContinueWatching)
    }

    override fun onViewRecycled(holder: BrowseItemHolder) {
        super.onViewRecycled(holder)
        // Recycled cells are cleared at once, not only at the next bind.
        holder.clear()
    }
}
