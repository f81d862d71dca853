package tv.vhx.video.metadata

import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.inflate
import tv.vhx.tvod.LoaderViewHolder

/**
 * The results of a metadata search, one row per item (with its parent's name as the description);
 * after them a loading row while the next page loads, or, when a finished search found nothing, a
 * row saying so. Tapping a result hands it to [onClick].
 */
class MetadataSearchAdapter(private val onClick: (Item) -> Unit) : PagedListAdapter<Item, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Set by showLoadingItem and cleared by hideLoadingItem; while true the loading row wins over
     * the empty row.
     */
    private var loading = false
    /**
     * Cleared only when a null list is submitted, so the empty row never shows for a search that
     * has not finished a page.
     */
    private var loaded = false
    /** The row after the results that the list was last told about. */
    private var shownExtraRow: Int? = null

    /**
     * The row that should follow the results now: the loading row first, the empty row only for a
     * finished search with no results, else none.
     */
    private val extraRow: Int?
        get() = when {
            loading -> R.layout.cell_loading
            loaded && currentList?.isEmpty() == true -> R.layout.cell_metadata_search_empty
            else -> null
        }

    /**
     * Counts shownExtraRow rather than extraRow, so the count changes only together with the
     * notify call in updateExtraRow.
     */
    override fun getItemCount(): Int = super.getItemCount() + if (shownExtraRow != null) 1 else 0

    /**
     * The row after the results uses its layout id as its view type, which onCreateViewHolder
     * switches on.
     */
    override fun getItemViewType(position: Int): Int =
        if (position >= super.getItemCount()) shownExtraRow ?: ITEM else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        R.layout.cell_loading -> LoaderViewHolder(parent.inflate(viewType))
        R.layout.cell_metadata_search_empty -> object : RecyclerView.ViewHolder(parent.inflate(viewType)) {}
        else -> VHXListItemHolder(parent.inflate(ITEM), null, Screen.METADATA_SEARCH, isMetadataItem = true)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loading and empty rows have nothing to bind.
        if (holder !is VHXListItemHolder) return
        val item = getItem(position) ?: return
        // Last among the results, not among all rows, so the extra row never changes which result
        // counts as last.
        holder.bind(item, isLastItem = position == super.getItemCount() - 1)
        holder.onItemActionCallback = { action ->
            if (action is VHXListItemHolder.ItemAction.Selected) onClick(action.item)
        }
    }

    /** A null list starts a new search: its results are not loaded yet. */
    override fun submitList(pagedList: PagedList<Item>?) {
        if (pagedList == null) loaded = false
        super.submitList(pagedList)
    }

    /** The list may arrive before or after the state that says its first page loaded. */
    override fun onCurrentListChanged(previousList: PagedList<Item>?, currentList: PagedList<Item>?) = updateExtraRow {}

    fun showLoadingItem() = updateExtraRow { loading = true }

    /** The page finished loading; with no results at all the empty row shows. */
    fun hideLoadingItem() = updateExtraRow {
        loading = false
        loaded = true
    }

    /** Applies [change] and tells the list how the row after the results changed. */
    private fun updateExtraRow(change: () -> Unit) {
        change()
        val before = shownExtraRow
        val after = extraRow
        // Stored before notifying, so getItemCount already agrees with the change when
        // RecyclerView asks.
        shownExtraRow = after
        // The extra row sits right after the results: with 20 results it is position 20.
        val position = super.getItemCount()
        when {
            before == after -> Unit
            before == null -> notifyItemInserted(position)
            after == null -> notifyItemRemoved(position)
            else -> notifyItemChanged(position)
        }
    }

    companion object {
        private val ITEM = R.layout.phone_collection_item_layout

        private val DIFF = object : DiffUtil.ItemCallback<Item>() {
            // Items of different classes with the same id are different rows.
            override fun areItemsTheSame(oldItem: Item, newItem: Item) = oldItem.javaClass == newItem.javaClass && oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: Item, newItem: Item) = oldItem.title == newItem.title && oldItem.updatedAt == newItem.updatedAt
        }
    }
}
