/*
 * Backs the three pages of the lists tab with one RecyclerView adapter per tab that lives as long
 * as this pager adapter, while the page views come and go with the ViewPager. Data is set per tab
 * through setItems and kept in the list adapters, so a page built later picks up both its items
 * and its spinner state from them. pages holds the views currently alive, so spinner and padding
 * changes can reach them. A null list means still loading; an empty one shows the placeholder row.
 */
package tv.vhx.lists

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.util.Device

/**
 * The pages of the lists tab, one list per [Tab]. A list that has loaded and is empty shows the
 * [EmptyListViewHolder] placeholder; one that has not loaded yet shows a spinner.
 */
class ListsPagerAdapter(
    private val context: Context,
    private val emptyListActionListener: EmptyListViewHolder.ActionListener,
    private val onItemAction: (Tab, VHXListItemHolder.ItemAction) -> Unit
) : PagerAdapter() {

    /**
     * index must equal the order of declaration, because listAdapters is built in values() order
     * and then looked up by index.
     */
    enum class Tab(
        val index: Int,
        @StringRes val title: Int,
        @DrawableRes val emptyIcon: Int,
        @StringRes val emptyTitle: Int
    ) {
        MY_LIST(0, R.string.library_my_list_tab_title, R.drawable.ic_empty_my_list, R.string.library_empty_state_my_list_text),
        PURCHASES(1, R.string.library_tabs_purchases_title_text, R.drawable.ic_empty_purchases, R.string.library_empty_state_purchases_text),
        OFFLINE(2, R.string.library_offline_tab_title, R.drawable.ic_empty_offline, R.string.library_empty_state_offline_text);

        companion object {
            /**
             * An unknown index gives MY_LIST.
             */
            fun fromIndex(index: Int): Tab = values().firstOrNull { it.index == index } ?: MY_LIST
        }
    }

    private val listAdapters = Tab.values().map { ItemListAdapter(it) }
    /**
     * One slot per tab, null while the ViewPager has not built that page or has destroyed it.
     */
    private val pages = arrayOfNulls<View>(Tab.values().size)

    /** Shows [items] on the page of [tab]; null while they load. */
    fun setItems(tab: Tab, items: List<Item>?) {
        listAdapters[tab.index].items = items
        // Only a live page is touched here; a page built later reads the same state in
        // instantiateItem.
        pages[tab.index]?.findViewById<View>(R.id.list_page_progress)?.visibility = if (items == null) View.VISIBLE else View.GONE
    }

    /** Redraws every list, e.g. once the sign-in state has changed. */
    fun refresh() {
        listAdapters.forEach { it.notifyDataSetChanged() }
    }

    fun setBottomPadding(bottom: Int) {
        pages.forEach { page ->
            page?.findViewById<RecyclerView>(R.id.list_page_items)?.apply { setPadding(paddingLeft, paddingTop, paddingRight, bottom) }
        }
    }

    override fun getCount(): Int = Tab.values().size

    override fun getPageTitle(position: Int): CharSequence = context.getString(Tab.fromIndex(position).title)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(container.context).inflate(R.layout.list_page, container, false)
        page.findViewById<RecyclerView>(R.id.list_page_items).adapter = listAdapters[position]
        // Same spinner rule as in setItems, for a page built after its data arrived.
        page.findViewById<View>(R.id.list_page_progress).visibility = if (listAdapters[position].items == null) View.VISIBLE else View.GONE
        pages[position] = page
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        (item as View).findViewById<RecyclerView>(R.id.list_page_items).adapter = null
        pages[position] = null
        container.removeView(item)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    private inner class ItemListAdapter(private val tab: Tab) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var items: List<Item>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        private val isEmpty: Boolean
            get() = items?.isEmpty() == true

        /**
         * Null (loading) gives 0 rows and empty gives 1 placeholder row; otherwise there is one
         * row per item, e.g. 4 items give 4 rows.
         */
        override fun getItemCount(): Int = if (isEmpty) 1 else items?.size ?: 0

        override fun getItemViewType(position: Int): Int = if (isEmpty) EMPTY else ITEM

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == EMPTY) {
                EmptyListViewHolder(inflater.inflate(R.layout.empty_list_layout, parent, false), emptyListActionListener)
            } else {
                val layout = if (Device.type == Device.Type.TABLET) R.layout.tablet_collection_item_layout else R.layout.phone_collection_item_layout
                VHXListItemHolder(inflater.inflate(layout, parent, false), null, Screen.NONE).apply {
                    // Each row reports its actions together with the tab it belongs to.
                    onItemActionCallback = { action -> onItemAction(tab, action) }
                }
            }
        }

        /**
         * The last flag is true only for the final item: with 3 items, for position 2.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is EmptyListViewHolder -> holder.bind(tab.emptyIcon, tab.emptyTitle,
                    VHXApplication.preferences.subscriptionStatus == SubscriptionStatus.ACTIVE)
                is VHXListItemHolder -> items?.let { holder.bind(it[position], position == it.size - 1) }
            }
        }

        /**
         * Clears the holder's compositeDisposable before reuse, so subscriptions held for its
         * previous item end.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            (holder as? VHXListItemHolder)?.compositeDisposable?.clear()
        }
    }

    companion object {
        private const val ITEM = 0
        private const val EMPTY = 1
    }
}
