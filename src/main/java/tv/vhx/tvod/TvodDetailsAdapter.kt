/*
 * Paginated RecyclerView adapter for a tvod's details list. Position 0 is a purchase-info header
 * backed by itemDetailsView, followed by the items (extra-file rows or list cells), plus a loader
 * row while a page is loading. Pages come from TvodApiClient in executePageRequest and are handed
 * back through the PageRequest. Taps on list items and page timeouts go out through
 * onTvodActionListener. Subscriptions are collected in disposables and cleared when the adapter is
 * detached.
 */
package tv.vhx.tvod

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient.TvodApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.addToContainer
import tv.vhx.extension.asInt
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.ui.collections.ItemDetailsView
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter

class TvodDetailsAdapter(private val tvodId: Long, private val itemDetailsView: ItemDetailsView) : PaginatedAdapter<Item, RecyclerView.ViewHolder>() {

    var onFetchItemsSuccess: (() -> Unit)? = null
    var onTvodActionListener: ((TvodActionType) -> Unit)? = null

    private val disposables = CompositeDisposable()
    private val isLoading: Boolean
        get() = getState() is State.Loading

    /**
     * While loading, the loader sits after the header and items: with 5 items it is at 6, and with
     * none it is at 0. Otherwise -1 means there is no loader row.
     */
    private val loadingIndex: Int
        get() {
            return if (isLoading) {
                if (items.isEmpty()) 0 else items.size + 1
            }
            else {
                -1
            }
        }

    /** The rows before the items (the header); the loader after them is not counted. */
    private val firstItemPosition: Int
        get() = itemCount + (if(isLoading) -1 else 0) - items.size

    val purchaseButtonText: String?
        get() = itemDetailsView.purchaseButtonText

    /**
     * Stays -1 until the first page response sets it from the page's total.
     */
    override var totalItems: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // View types are layout resource ids, so the type is also the layout to inflate; only
            // the INFO row reuses itemDetailsView instead of inflating.
            LOADING -> LoaderViewHolder(parent.inflate(viewType))
            INFO -> PurchaseInfoViewHolder(itemDetailsView)
            // Tapping an extra-file row opens the purchase dialog through itemDetailsView.
            FILE_CELL -> ExtraFileViewHolder(parent.inflate(FILE_CELL), Screen.COLLECTION_DETAIL) {
                itemDetailsView.triggerPurchaseDialog()
            }
            else -> VHXListItemHolder(parent.inflate(viewType), tvodId, Screen.COLLECTION_DETAIL)
        }
    }

    @Suppress("SENSELESS_COMPARISON")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VHXListItemHolder) {
            // Position minus the rows before the items gives the item index, as in getItemViewType.
            val index = position - firstItemPosition
            // getOrNull makes a position with no matching item bind nothing instead of throwing.
            items.getOrNull(index)?.let { item ->
                val isLast = index == items.size - 1
                holder.bind(item, isLast, tvodId)
                holder.itemView.tag = index

                // The callback is reassigned on every bind so it refers to this holder's current
                // view. Only Selected actions are forwarded; all others are ignored.
                holder.onItemActionCallback = { action ->
                    when(action) {
                        is VHXListItemHolder.ItemAction.Selected -> {
                            onTvodActionListener?.invoke(TvodActionType.SelectedItem(holder.itemView, action.item))
                        }
                        else -> Unit
                    }
                }
            }
        } else if (holder is ExtraFileViewHolder) {
            // Uses the same index maths as list items; a row binds only if its item really is an
            // ExtraFile.
            val index = position - firstItemPosition
            (items.getOrNull(index) as? ExtraFile)?.let { extraFile ->
                holder.bind(extraFile, tvodId = tvodId)
            }
        }
    }

    override fun getItemCount(): Int {
        // The header is counted only when items exist, and the loader adds one. With 5 items
        // loading this gives 6 + 1 = 7, and firstItemPosition = 7 - 1 - 5 = 1. With no items but
        // loading it gives 1 row, the loader alone.
        return (if (items.isEmpty()) 0 else items.size + 1) + (loadingIndex >= 0).asInt()
    }

    override fun getItemViewType(position: Int): Int {
        // The loader is checked before the header, so when the list is empty and loading, position
        // 0 shows the loader rather than INFO.
        return if (position == loadingIndex) LOADING
        else {
            if (position == 0) {
                return INFO
            }
            val index = position - firstItemPosition
            // Non-file items pick their cell layout by device type, using the tablet layout only
            // on tablets.
            return when (items[index]) {
                is ExtraFile -> FILE_CELL
                else -> if (Device.getType() == Device.Type.TABLET) CELL_TABLET else CELL
            }
        }
    }

    override fun executePageRequest(pageRequest: PageRequest<Item>) {
        // Requests the page by tvod id and page number and handles the result on the main thread.
        TvodApiClient.items(tvodId, pageRequest.page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { listPage ->
                    totalItems = listPage.total
                    val items = if (listPage.total > 0 && listPage.items.isEmpty()) null else listPage.items
                    items?.let {
                        // Fires only when the reported total is zero or less, that is, when the
                        // tvod has no items.
                        if (listPage.total <= 0) {
                            onFetchItemsSuccess?.invoke()
                        }
                        pageRequest.success(items)
                    }
                },
                onError = {
                    debugLog(it.message?:"")
                    pageRequest.failed()
                }
            ).addToContainer(disposables)
    }

    override fun onRequestTimeout(pageRequest: PageRequest<Item>) {
        // A page timeout reaches the screen as a NetworkError action.
        onTvodActionListener?.invoke(TvodActionType.NetworkError)
    }

    override fun notifyPageUpdate(page: Int, index: Int, size: Int) {
        // Ignores page, index and size and rebinds every row, because the header and loader
        // positions depend on the whole item count.
        notifyDataSetChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear() disposes pending page requests so their callbacks no longer touch this adapter.
        // The container stays usable if the adapter is attached again.
        disposables.clear()
    }

    fun getSpanSize(position: Int, spanCount: Int): Int {
        // The loader spans the full grid width; every other row, the header included, takes one
        // span.
        return if (getItemViewType(position) == LOADING) { spanCount } else { 1 }
    }

    /**
     * These layout ids double as view types, so each must be distinct.
     */
    companion object {
        private val CELL = R.layout.phone_collection_item_layout
        private val CELL_TABLET = R.layout.tablet_collection_item_layout
        private val FILE_CELL = R.layout.row_extra_file
        private val INFO = R.layout.collection_detail_view
        private val LOADING = R.layout.cell_loading
    }
}
