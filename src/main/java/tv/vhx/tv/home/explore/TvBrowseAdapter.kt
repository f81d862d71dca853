package tv.vhx.tv.home.explore

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import com.valrebex.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.debugLog
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.util.download.manager.productApiClient

/**
 * The rows of the TV home: one per collection of the product (its first cards, then "View all"),
 * and the videos to continue watching for a signed-in user.
 */
class TvBrowseAdapter : ArrayObjectAdapter(TvBrowseListRowPresenter.Selector()) {

    /** The first row, which keeps some room above it. */
    class FirstRegularListRow(header: HeaderItem, adapter: ObjectAdapter) : ListRow(header, adapter)

    private val disposables = CompositeDisposable()

    /** Loads the rows again from the API. */
    fun load() {
        /**
         * Disposes any earlier load, continue watching included, so its result cannot land after
         * this one.
         */
        disposables.clear()
        productApiClient.collections()
            .map { page -> page.items.filterIsInstance<Collection>() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ collections -> showRows(collections) }, { debugLog("[ERROR] Loading the TV browse rows", it) })
            .addTo(disposables)
    }

    /** Marks every row out of date, so that each loads its items again when it is shown next. */
    fun markOutdated() {
        // Rows are notified as changed so they rebind and reload their items.
        for (index in 0 until size()) ((get(index) as? ListRow)?.adapter as? ItemArrayAdapter)?.outdated = true
        notifyArrayItemRangeChanged(0, size())
    }

    private fun showRows(collections: List<Collection>) {
        val rows = collections.mapIndexed { index, collection ->
            val rowAdapter = ItemArrayAdapter(collection, false, CardPresenter(), VimeoOTTApiClient.settings.collectionsPageSize).apply {
                // Shows VISIBLE_CARDS cards, then a "View all" card.
                setupViewAllCard(VISIBLE_CARDS)
                refresh()
            }
            val header = HeaderItem(collection.id, collection.title.orEmpty())
            if (index == 0) FirstRegularListRow(header, rowAdapter) else ListRow(header, rowAdapter)
        }
        // Rows are replaced only after the new ones are built, so a failed load leaves the old
        // rows.
        clear()
        addAll(0, rows)
        val preferences = VHXApplication.preferences
        // Continue watching only for a signed-in user who has not hidden it.
        if (preferences.isLoggedIn && !preferences.hideContinueWatching) loadContinueWatching()
    }

    private fun loadContinueWatching() {
        val continueWatching = Collection(title = VHXApplication.getString(R.string.browse_continue_watching_title))
        val rowAdapter = ItemArrayAdapter(continueWatching, false, CardPresenter(), VimeoOTTApiClient.settings.collectionsPageSize)
        rowAdapter.setDataSource { page ->
            productApiClient.continueWatching(page)
                .map { ItemListPage<Item>(it.count, it.total, it.items) }
                .doAfterSuccess { rowAdapter.outdated = false }
        }
        productApiClient.continueWatching()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                if (page.items.isNotEmpty()) {
                    // Page 1 is added here; the data source above loads the pages after it.
                    rowAdapter.addPage(ItemListPage(page.count, page.total, page.items), 1)
                    // Goes right after the first collection row; with no rows, at position 0. An
                    // empty result adds no row.
                    add(minOf(1, size()), ListRow(HeaderItem(0, continueWatching.title.orEmpty()), rowAdapter))
                }
            }, { debugLog("[ERROR] Loading continue watching", it) })
            .addTo(disposables)
    }

    companion object {
        /** The cards a row shows before its "View all" card. */
        private const val VISIBLE_CARDS = 8
    }
}
