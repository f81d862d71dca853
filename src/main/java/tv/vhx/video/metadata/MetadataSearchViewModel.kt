/*
 * Builds a live paged list of search results for a screen. The two per-page queries are zipped
 * into one page loader and handed, with the shared network state, to the data source factory,
 * which makes the sources the live list builder pulls pages from. refresh and dispose act only on
 * the source the factory last published, and do nothing if it has not made one yet.
 */
package tv.vhx.video.metadata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import tv.vhx.api.models.ItemListPage
import tv.vhx.util.NetworkState

/**
 * The paged results of a metadata search: each page joins the videos of [search] and the
 * collections of [collection] for that page number. [networkState] turns LOADED once a page's
 * items are in the list.
 */
class MetadataSearchViewModel(
    search: (page: Int) -> Single<ItemListPage<Item>>,
    collection: (page: Int) -> Single<ItemListPage<Item>>
) : ViewModel() {

    private val mutableNetworkState = MutableLiveData<NetworkState>()
    val networkState: LiveData<NetworkState> get() = mutableNetworkState

    /**
     * A zipped page's numbers are the sums of both results' item counts and totals, with the
     * videos ahead of the collections. An error from either query fails the whole page.
     */
    private val sourceFactory = MetadataSearchDataSource.Factory({ page ->
        Singles.zip(search(page), collection(page)) { videos, collections ->
            ItemListPage(videos.items.size + collections.items.size, videos.total + collections.total, items = videos.items + collections.items)
        }
    }, mutableNetworkState)

    /**
     * With placeholders off, the list holds only loaded items and grows page by page.
     */
    val videos: LiveData<PagedList<Item>> = LivePagedListBuilder(
        sourceFactory,
        PagedList.Config.Builder()
            .setPageSize(MetadataSearchDataSource.PAGE_SIZE)
            .setEnablePlaceholders(false)
            .build()
    ).build()

    /** Searches again from the first page. */
    fun refresh() {
        sourceFactory.sourceLiveData.value?.invalidate()
    }

    fun dispose() {
        sourceFactory.sourceLiveData.value?.dispose()
    }

    override fun onCleared() {
        // Disposes the current source before the view model goes, so its work stops with the
        // screen.
        dispose()
        super.onCleared()
    }

    class Factory(
        private val search: (page: Int) -> Single<ItemListPage<Item>>,
        private val collection: (page: Int) -> Single<ItemListPage<Item>>
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MetadataSearchViewModel(search, collection) as T
    }
}
