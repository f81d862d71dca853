/*
 * Shows one search tab's paged results through an AsyncPagedListDiffer, swapping in a single
 * message row whenever the differ holds no items. The text of that row depends on stage, which the
 * caller sets while a search runs. Taps on results are passed on through
 * onSearchItemSelectedListener, and become a network error when offline.
 */
package tv.vhx.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.AsyncPagedListDiffer
import androidx.paging.PagedList
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.util.download.ConnectivityHelper

/**
 * The results of one search tab. With no results it shows one message row: "searching" while the
 * search runs, "no results" once it has loaded.
 */
class SearchAdapter : RecyclerView.Adapter<SearchHolder>() {

    enum class Stage { SEARCHING, LOADED }

    sealed class SearchItemSelectedResult {
        class Selected(val view: View, val item: Item) : SearchItemSelectedResult()
        object NetworkError : SearchItemSelectedResult()
    }

    var onSearchItemSelectedListener: ((SearchItemSelectedResult) -> Unit)? = null

    var stage: Stage = Stage.LOADED
        set(value) {
            if (field != value) {
                field = value
                // stage only changes the message text, so a list with results needs no redraw.
                if (showsMessage) notifyDataSetChanged()
            }
        }

    /**
     * Any change redraws the whole list, since the message row stands in for an empty one.
     */
    private val differ = AsyncPagedListDiffer(object : ListUpdateCallback {
        // A precise insert would not match the counts: going from no results to 3 items, the
        // differ reports 3 inserted while the count goes from 1 (the message) to 3.
        override fun onInserted(position: Int, count: Int) = notifyDataSetChanged()
        override fun onRemoved(position: Int, count: Int) = notifyDataSetChanged()
        override fun onMoved(fromPosition: Int, toPosition: Int) = notifyDataSetChanged()
        override fun onChanged(position: Int, count: Int, payload: Any?) = notifyDataSetChanged()
    }, AsyncDifferConfig.Builder(DIFF_CALLBACK).build())

    private val showsMessage: Boolean
        get() = differ.itemCount == 0

    fun submitList(list: PagedList<Item>?) {
        differ.submitList(list)
    }

    fun clear() {
        // Also redraws directly, since the differ may report nothing when the list was already
        // null.
        differ.submitList(null)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = if (showsMessage) 1 else differ.itemCount

    override fun getItemViewType(position: Int): Int = if (showsMessage) MESSAGE else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHolder {
        val layout = if (viewType == MESSAGE) R.layout.search_message_item else R.layout.search_item_layout
        return SearchHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: SearchHolder, position: Int) {
        if (showsMessage) {
            holder.bindMessage(if (stage == Stage.SEARCHING) R.string.search_searching_message_text else R.string.search_no_results_message_text)
            return
        }
        // getItem also lets the paged list load around this position; a null, meaning a
        // placeholder not loaded yet, leaves the row unbound.
        val item = differ.getItem(position) ?: return
        // Set on every bind and reads the adapter's listener at tap time, so a listener set later
        // still gets the taps.
        holder.onSearchItemSelectedListener = { result ->
            // Opening a result needs the network; offline the tab reports a network error instead.
            onSearchItemSelectedListener?.invoke(if (ConnectivityHelper.hasNetworkAccess) result else SearchItemSelectedResult.NetworkError)
        }
        holder.bindItem(item)
    }

    companion object {
        private const val ITEM = 0
        private const val MESSAGE = 1

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Item>() {
            // Items match only with the same class and id, so a video and a collection that share
            // an id stay apart.
            override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean =
                oldItem.javaClass == newItem.javaClass && oldItem.id == newItem.id

            // Only a changed title counts as changed content, so changes to other fields don't
            // rebind the row.
            override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean = oldItem.title == newItem.title
        }
    }
}
