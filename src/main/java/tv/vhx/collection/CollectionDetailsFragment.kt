/*
 * Shows one collection, read through the arguments bundle that newInstance fills and
 * loadCollection rewrites. The base class loads the collection through cachedItem or remoteItem. A
 * genre gets a local Collection with nothing fetched. setupAdapter then builds the header view and
 * a CollectionDetailsAdapter, whose executePageRequest picks the source of each page. A series
 * first reads its seasons and pages the selected one. Picking another season in the dialog cancels
 * the running requests and resets the paging. View types are layout ids, so a cell's layout is
 * inflated straight from its view type.
 */
package tv.vhx.collection

import android.app.AlertDialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.tvod.LoaderViewHolder
import tv.vhx.tvod.PurchaseInfoViewHolder
import tv.vhx.ui.collections.CollectionDetailsHeaderRow
import tv.vhx.ui.collections.ItemDetailsView
import tv.vhx.ui.collections.onItemDetailsAction
import tv.vhx.ui.collections.openDetailsItem
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter

/**
 * The details of a collection: its ItemDetailsView header, then its items, paged. A series shows
 * one season at a time under a season picker (the season of [newInstance]'s canonicalCollectionId
 * first). A genre opens as a category screen: a grid of the videos of that genre.
 */
class CollectionDetailsFragment : ItemDetailsFragment<Collection>() {

    companion object {
        /**
         * Argument keys. Absent values are stored not at all and read back as -1 or null.
         */
        private const val COLLECTION_ID = "CollectionDetails.collectionId"
        private const val CANONICAL_COLLECTION_ID = "CollectionDetails.canonicalCollectionId"
        private const val TVOD_ID = "CollectionDetails.tvodId"
        private const val GENRE_TITLE = "CollectionDetails.genreTitle"

        /**
         * View types double as layout ids. The default branch of onCreateViewHolder inflates the
         * view type itself.
         */
        private val INFO = R.layout.collection_detail_view
        private val SEASONS = R.layout.collection_header_row
        private val LOADING = R.layout.cell_loading
        private val CELL = R.layout.phone_collection_item_layout
        private val CELL_TABLET = R.layout.tablet_collection_item_layout

        /**
         * The collection [collectionId], opening the video [videoId] over it if one is given; or,
         * with [genreTitle], the category of the genre [genreId].
         */
        fun newInstance(
            collectionId: Long = -1,
            videoId: Long? = null,
            canonicalCollectionId: Long? = null,
            tvodId: Long? = null,
            genreId: Long? = null,
            genreTitle: String? = null
        ) = CollectionDetailsFragment().apply {
            arguments = Bundle().apply {
                // A genre id takes the collection id's slot. newInstance(genreId = 7, genreTitle =
                // "Drama") stores 7, which collectionId then returns.
                putLong(COLLECTION_ID, genreId ?: collectionId)
                videoId?.let { putLong(ItemDetailsFragment.VIDEO_ID_EXTRA, it) }
                canonicalCollectionId?.let { putLong(CANONICAL_COLLECTION_ID, it) }
                tvodId?.let { putLong(TVOD_ID, it) }
                genreTitle?.let { putString(GENRE_TITLE, it) }
            }
        }
    }

    /**
     * -1 when there are no arguments or no stored id.
     */
    private val collectionId: Long get() = arguments?.getLong(COLLECTION_ID, -1) ?: -1
    /**
     * Missing values read as -1, and takeIf maps 0 and below to null.
     */
    private val canonicalCollectionId: Long? get() = arguments?.getLong(CANONICAL_COLLECTION_ID, -1)?.takeIf { it > 0 }
    private val tvodId: Long? get() = arguments?.getLong(TVOD_ID, -1)?.takeIf { it > 0 }
    private val genreTitle: String? get() = arguments?.getString(GENRE_TITLE)

    /**
     * Any stored genreTitle makes this a category screen, whatever the id.
     */
    override val isCategoryFragment: Boolean get() = genreTitle != null

    private val productClient get() = VimeoOTTApiClient.product(product)

    private var itemDetailsView: ItemDetailsView? = null
    private var adapter: CollectionDetailsAdapter? = null

    /**
     * Built anew on every read: a Collection with the stored id and the genre title, typed
     * CATEGORY.
     */
    private val genreCollection: Collection?
        get() = genreTitle?.let { title -> Collection(id = collectionId, title = title).apply { type = CollectionType.CATEGORY } }

    /**
     * A genre answers at once. Other ids go through the product client's cache.
     */
    override val cachedItem: Single<Collection>
        get() = genreCollection?.let { Single.just(it) } ?: productClient.collection(collectionId).cached()

    override val remoteItem: Single<Collection>
        get() = genreCollection?.let { Single.just(it) } ?: productClient.collection(collectionId).get()

    override val trailerId: Long? get() = item?.trailerVideoId

    /** Shows the collection of [args] (written by [newInstance]) in place of the current one. */
    fun loadCollection(args: Bundle) {
        // Reuses the existing bundle, or attaches a new one if there is none.
        val arguments = arguments ?: Bundle().also { arguments = it }
        // Cleared first so keys of the previous collection, such as TVOD_ID, do not carry over.
        arguments.clear()
        arguments.putAll(args)

        // The old requests and adapter go before loadFromArguments starts the new collection.
        disposables.clear()
        adapter = null
        itemsRecyclerView?.adapter = null
        loadFromArguments()

        // A missing VIDEO_ID_EXTRA reads as 0, which takeIf drops.
        args.getLong(ItemDetailsFragment.VIDEO_ID_EXTRA).takeIf { it > 0 }?.let { open(it, this) }
    }

    override fun setupAdapter(): PaginatedAdapter<Item, RecyclerView.ViewHolder> {
        // Must only be called once the collection is loaded.
        val collection = item ?: throw IllegalStateException("The collection is not loaded")

        // The previous header is disposed before a new one replaces it.
        itemDetailsView?.dispose()
        // Category screens get no header, which also removes the INFO row.
        itemDetailsView = if (isCategoryFragment) null else ItemDetailsView(requireContext()).apply {
            // Header actions act on this collection and the stored tvodId.
            onActionListener = { action -> homeActivity?.onItemDetailsAction(action, collection.id, tvodId) }
            this.item = collection
        }
        return CollectionDetailsAdapter(collection, itemDetailsView).also { adapter = it }
    }

    /**
     * Null while no adapter exists.
     */
    override fun getSpanSize(position: Int, columnsCount: Int): Int? = adapter?.getSpanSize(position, columnsCount)

    override fun sendScreenEvent() {
        // For a genre, collectionId holds the genre id.
        AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, collectionId = collectionId.takeIf { it > 0 }, productId = tvodId)
    }

    override fun onNetworkRetry() {
        hideNoNetworkOverlay()
        adapter?.retry()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Signing in or out changes the watch button (resume) and the items' locks.
        item?.let { itemDetailsView?.item = it }
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        itemDetailsView?.dispose()
        // Detaching the adapter cancels its page requests.
        itemsRecyclerView?.adapter = null
        super.onDestroyView()
    }

    private fun openItem(item: Item) {
        // Items open under the selected season if there is one, otherwise under the collection
        // itself.
        homeActivity?.openDetailsItem(item, adapter?.selectedSeason?.id ?: this.item?.id, tvodId)
    }

    private fun showSeasonPicker(seasons: List<Collection>, selected: Collection?) {
        val context = context ?: return
        AlertDialog.Builder(context)
            .setTitle(R.string.details_season_picker_title)
            .setSingleChoiceItems(seasons.map { it.title.orEmpty() }.toTypedArray(), seasons.indexOf(selected)) { dialog, which ->
                dialog.dismiss()
                // Picking the season already shown does nothing (see selectSeason).
                adapter?.selectSeason(seasons[which])
            }
            .show()
    }

    /**
     * Rows: the details header (not on category screens), the season picker (series with seasons),
     * the items, then a loader while a page loads. A series' pages are those of its selected
     * season; a genre's are the videos found for it.
     */
    private inner class CollectionDetailsAdapter(
        private val collection: Collection,
        private val detailsView: ItemDetailsView?
    ) : PaginatedAdapter<Item, RecyclerView.ViewHolder>() {

        /**
         * Page requests of this adapter only, separate from the fragment's disposables.
         */
        private val requests = CompositeDisposable()
        /**
         * Null until the first series page has been read, empty when that page held no seasons,
         * otherwise the seasons found.
         */
        private var seasons: List<Collection>? = null
        var selectedSeason: Collection? = null
            private set

        /**
         * A series that reports no seasons is paged like any other collection.
         */
        private val isSeries = collection.type == CollectionType.SERIES && collection.seasonsCount > 0

        /**
         * From 0 to 2 rows: the details header, then the season row once more than zero seasons
         * are known.
         */
        private val headerRows: Int
            get() = (if (detailsView != null) 1 else 0) + (if (seasons.isNullOrEmpty()) 0 else 1)

        private val showsLoader: Boolean get() = getState() == State.Loading

        /**
         * With header, seasons and 10 items while a page loads, the count is 2 + 10 + 1 = 13.
         */
        override fun getItemCount(): Int = headerRows + items.size + (if (showsLoader) 1 else 0)

        /**
         * In that case position 0 is INFO, 1 SEASONS, 2 to 11 cells and 12 LOADING. Without the
         * header, position 0 is SEASONS.
         */
        override fun getItemViewType(position: Int): Int = when {
            detailsView != null && position == 0 -> INFO
            position < headerRows -> SEASONS
            position >= headerRows + items.size -> LOADING
            // Category grids and tablets use the tablet cell.
            isCategoryFragment || Device.type == Device.Type.TABLET -> CELL_TABLET
            else -> CELL
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            INFO -> {
                // Safe to assert: INFO is only returned when detailsView is non-null.
                val header = detailsView!!
                // The single header view may still sit in a holder the list let go of.
                (header.parent as? ViewGroup)?.removeView(header)
                PurchaseInfoViewHolder(header)
            }
            SEASONS -> object : RecyclerView.ViewHolder(CollectionDetailsHeaderRow(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            }) {}
            LOADING -> LoaderViewHolder(parent.inflate(LOADING))
            else -> VHXListItemHolder(parent.inflate(viewType), collection.id.takeIf { it > 0 && !isCategoryFragment }, Screen.COLLECTION_DETAIL,
                thumbnailType = collection.thumbnailTypeOrDefault)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is VHXListItemHolder -> {
                    // Header rows come first, so cell positions are shifted by headerRows.
                    // getOrNull skips positions past the loaded items.
                    val index = position - headerRows
                    val item = items.getOrNull(index) ?: return
                    holder.bind(item, isLastItem = index == items.size - 1, parentTvodId = tvodId)
                    // Set on every bind. Only Selected actions open an item.
                    holder.onItemActionCallback = { action ->
                        if (action is VHXListItemHolder.ItemAction.Selected) openItem(action.item)
                    }
                }
                is PurchaseInfoViewHolder, is LoaderViewHolder -> Unit
                else -> (holder.itemView as? CollectionDetailsHeaderRow)?.apply {
                    val seasons = seasons.orEmpty()
                    title = selectedSeason?.title
                    // The dropdown appears only with at least two seasons to choose from.
                    onTitleDropdownAction = if (seasons.size > 1) ({ showSeasonPicker(seasons, selectedSeason) }) else null
                }
            }
        }

        override fun executePageRequest(pageRequest: PageRequest<Item>) {
            // Three sources: a genre searches videos by its title; a series whose seasons are
            // still unknown reads them first; everything else pages the selected season, or the
            // collection itself.
            val page: Single<ItemListPage<Item>> = when {
                isCategoryFragment -> productClient.searchForVideos(SearchableMetadataImpl("genre", collection.title.orEmpty()), pageRequest.page)
                // seasonsAndFirstPage always reads page 1, whatever page was requested.
                isSeries && seasons == null -> seasonsAndFirstPage()
                else -> itemsOf(selectedSeason ?: collection, pageRequest.page)
            }
            // Results are handled on the main thread. On failure the page is marked failed and the
            // no-network overlay shows, and onNetworkRetry later calls retry.
            page.observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onSuccess = { listPage ->
                        totalItems = listPage.total
                        pageRequest.success(listPage.items)
                    },
                    onError = {
                        debugLog("Could not load page ${pageRequest.page} of collection ${collection.id}", it)
                        pageRequest.failed()
                        showNoNetworkOverlay()
                    }
                )
                .addTo(requests)
        }

        /**
         * Reads the series' seasons and answers with the first page of the selected one; a series
         * whose first page holds no seasons pages its own items.
         */
        private fun seasonsAndFirstPage(): Single<ItemListPage<Item>> =
            itemsOf(collection, 1).flatMap { seriesPage ->
                val found = seriesPage.items.filterIsInstance<Collection>()
                // No seasons: the series page itself serves as the first page, and an empty list
                // stops this branch from being taken again.
                if (found.isEmpty()) {
                    Single.just(seriesPage).observeOn(AndroidSchedulers.mainThread()).doOnSuccess { seasons = emptyList() }
                } else {
                    // The season of canonicalCollectionId if the series has it, else the first
                    // season.
                    val selected = found.firstOrNull { it.id == canonicalCollectionId } ?: found.first()
                    // seasons and selectedSeason are set on the main thread only after that
                    // season's first page arrives, so headerRows grows along with the first items.
                    itemsOf(selected, 1).observeOn(AndroidSchedulers.mainThread()).doOnSuccess {
                        seasons = found
                        selectedSeason = selected
                    }
                }
            }

        /**
         * Only the last page the request emits is used. A request that emits nothing fails.
         */
        private fun itemsOf(collection: Collection, page: Int): Single<ItemListPage<Item>> =
            productClient.collection(collection).items(page).lastOrError()

        /** Shows the items of another season. */
        fun selectSeason(season: Collection) {
            // The same season, compared by id, keeps the current pages.
            if (season.id == selectedSeason?.id) return
            selectedSeason = season
            // Cancels pages of the old season so none of them land after the switch.
            requests.clear()
            reset()
        }

        /**
         * Any page change shifts the loader and the header-relative positions, so the whole list
         * is redrawn.
         */
        override fun notifyPageUpdate(page: Int, index: Int, size: Int) {
            // The header rows and the loader move with the pages.
            notifyDataSetChanged()
        }

        override fun onRequestTimeout(pageRequest: PageRequest<Item>) {
            showNoNetworkOverlay()
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            // Requests stop once no list shows this adapter.
            requests.clear()
        }

        /**
         * Header, season and loader rows span the full grid width. Item cells take one column
         * each.
         */
        fun getSpanSize(position: Int, spanCount: Int): Int =
            if (getItemViewType(position) in setOf(INFO, SEASONS, LOADING)) spanCount else 1
    }
}
