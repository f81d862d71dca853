/*
 * An ObjectAdapter over a private list of ListRows, all drawn by one NoShadowListRowPresenter.
 * refresh() first drops any request still running. It then fetches page 1 of both sources together
 * on the io scheduler and rebuilds the rows on the main thread. Next it calls notifyChanged, and
 * searchState reports SEARCHING followed by RESULTS, NO_RESULTS or ERROR. Each result row gets its
 * own PagedTypedArrayAdapter seeded with that first page, and onItemSelected makes it fetch more
 * as selection nears the end. lastQuery only feeds the no-results message, so it should be set
 * before refresh.
 */
package tv.vhx.tv.home.search

import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SinglePresenterSelector
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.utils.PagedTypedArrayAdapter

/**
 * The results of a search: a row of videos and a row of collections, each paged from its data
 * source; when neither has any, one row that says so.
 */
class TvSearchAdapter(
    var videoDataSource: (Int) -> Single<out ItemListPage<out Item>>,
    var collectionDataSource: (Int) -> Single<out ItemListPage<out Item>>
) : ObjectAdapter(SinglePresenterSelector(NoShadowListRowPresenter())) {

    /**
     * SEARCHING is set at the start of each refresh. On ERROR the rows are not cleared, so those
     * from the last success stay shown.
     */
    enum class SearchState { SEARCHING, ERROR, RESULTS, NO_RESULTS }

    private val rows = ArrayList<ListRow>()
    private val state = MutableLiveData<SearchState>()
    /**
     * The search in flight. Disposing it in refresh and reset keeps a slow earlier search from
     * overwriting newer rows.
     */
    private var request: Disposable? = null

    var lastQuery: String? = null

    val searchState: LiveData<SearchState> get() = state

    override fun size(): Int = rows.size

    override fun get(position: Int): Any = rows[position]

    /** Runs the search of the current data sources again. */
    fun refresh() {
        request?.dispose()
        state.value = SearchState.SEARCHING
        // The sources are captured here, so rows built from this result keep paging from the same
        // sources even if the vars are reassigned before it returns.
        val videos = videoDataSource
        val collections = collectionDataSource
        // zip emits only when both first pages arrive. A failure of either one sends the whole
        // search to ERROR.
        request = Single.zip(firstPage(videos), firstPage(collections)) { videoPage, collectionPage -> videoPage to collectionPage }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (videoPage, collectionPage) ->
                rows.clear()
                // A source with no items gets no row. For example, 0 videos and 3 collections
                // leave the collections row alone at position 0.
                if (videoPage.items.isNotEmpty()) rows.add(resultRow(VIDEOS_ROW_ID, R.string.search_videos_tab_title, videos, videoPage))
                if (collectionPage.items.isNotEmpty()) rows.add(resultRow(COLLECTIONS_ROW_ID, R.string.search_collections_tab_title, collections, collectionPage))
                if (rows.isEmpty()) {
                    // A null lastQuery is shown as an empty string in the message.
                    val message = VHXApplication.context.getString(R.string.tv_search_no_results_text, lastQuery.orEmpty())
                    rows.add(ListRow(HeaderItem(NO_RESULTS_ROW_ID, message), ArrayObjectAdapter(messagePresenter).apply { add(message) }))
                }
                notifyChanged()
                // Same test as whether a result row was added, so NO_RESULTS goes with the message
                // row.
                state.value = if (videoPage.items.isEmpty() && collectionPage.items.isEmpty()) SearchState.NO_RESULTS else SearchState.RESULTS
            }, {
                state.value = SearchState.ERROR
            })
    }

    /** Forgets the query and its results. */
    fun reset() {
        request?.dispose()
        lastQuery = null
        rows.clear()
        notifyChanged()
    }

    /** Asks a row for its next results when one of its last cards is selected. */
    fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: ListRow?) {
        val rowAdapter = row?.adapter as? PagedTypedArrayAdapter<*> ?: return
        // With 20 items loaded, selecting index 16 (20 − 4) or later fetches the next page. An
        // item not found gives −1, which fetches only when the row holds 3 or fewer items.
        if (rowAdapter.items.indexOf(item) >= rowAdapter.items.size - PREFETCH_DISTANCE) rowAdapter.fetchNextPage()
    }

    /** Shows a text in place of the cards of a row. */
    private val messagePresenter = object : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = ViewHolder(TextView(parent.context).apply {
            textSize = 20f
            setTextColor(parent.context.getColor(R.color.white))
        })

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            (viewHolder.view as TextView).text = item as? CharSequence
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    /**
     * Both sources are mapped to ItemListPage<Item>, so their differing item subtypes zip into one
     * type.
     */
    private fun firstPage(source: (Int) -> Single<out ItemListPage<out Item>>): Single<ItemListPage<Item>> =
        source(1).map { ItemListPage<Item>(it.count, it.total, it.items) }

    private fun resultRow(id: Long, title: Int, source: (Int) -> Single<out ItemListPage<out Item>>, firstPage: ItemListPage<Item>): ListRow {
        // Both result rows use collectionsPageSize as their page size.
        val rowAdapter = PagedTypedArrayAdapter<Item>(false, VimeoOTTApiClient.settings.collectionsPageSize, CardPresenter())
        rowAdapter.setDataSource { page -> source(page).map { ItemListPage<Item>(it.count, it.total, it.items) } }
        // The page already fetched in refresh is added as page 1 instead of being requested again.
        rowAdapter.addPage(firstPage, 1)
        return ListRow(HeaderItem(id, VHXApplication.getString(title)), rowAdapter)
    }

    companion object {
        /** 0, as TvSearchFragment hands a video row's id on as the video's parent collection (none). */
        private const val VIDEOS_ROW_ID = 0L
        private const val COLLECTIONS_ROW_ID = 1L
        private const val NO_RESULTS_ROW_ID = 2L
        /**
         * How many cards from the end of a row selection must reach before the next page is
         * fetched.
         */
        private const val PREFETCH_DISTANCE = 4
    }
}
