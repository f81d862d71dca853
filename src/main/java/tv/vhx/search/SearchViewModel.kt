package tv.vhx.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.util.NetworkState
import tv.vhx.video.metadata.MetadataSearchDataSource

/**
 * Searches the branded product's videos and collections for one query at a time; each kind is
 * paged from the server and has its own network state.
 */
class SearchViewModel : ViewModel() {

    private val query = MutableLiveData<String>()

    val videoNetworkState = MutableLiveData<NetworkState>()
    val collectionNetworkState = MutableLiveData<NetworkState>()

    /** Whether the first page of each kind arrived for the current query. */
    private var videosLoaded = false
    private var collectionsLoaded = false

    /**
     * switchMap drops the previous query's list and builds a new one, while the network state
     * object is shared by every query. The flag is set when a list is handed out, which is after
     * its first page has been fetched. A failed first page leaves it false.
     */
    val videoResults: LiveData<PagedList<Item>> = query.switchMap { query ->
        pagedResults(videoNetworkState) { page -> VimeoOTTApiClient.brandedProductApiClient.searchForVideos(query, page) }
            .map { videosLoaded = videoNetworkState.value?.status != NetworkState.Status.FAILED; it }
    }

    val collectionResults: LiveData<PagedList<Item>> = query.switchMap { query ->
        pagedResults(collectionNetworkState) { page -> VimeoOTTApiClient.brandedProductApiClient.searchCollections(query, page) }
            .map { collectionsLoaded = collectionNetworkState.value?.status != NetworkState.Status.FAILED; it }
    }

    /**
     * The flags are cleared before the query changes, so loadedBothFirstPages stays false until
     * both lists for the new query arrive.
     */
    fun search(query: String) {
        videosLoaded = false
        collectionsLoaded = false
        this.query.value = query
    }

    fun loadedBothFirstPages(): Boolean = videosLoaded && collectionsLoaded

    private fun pagedResults(
        networkState: MutableLiveData<NetworkState>,
        search: (Int) -> Single<out ItemListPage<out Item>>
    ): LiveData<PagedList<Item>> {
        // Each page is fetched on the paging thread and waited for there, so the first page is in
        // the list when it is handed out.
        @Suppress("UNCHECKED_CAST")
        val dataSource = { page: Int -> Single.fromCallable { search(page).blockingGet() as ItemListPage<Item> } }
        // No placeholders, so the list holds only the items that have arrived.
        val config = PagedList.Config.Builder()
            .setPageSize(MetadataSearchDataSource.PAGE_SIZE)
            .setEnablePlaceholders(false)
            .build()
        return LivePagedListBuilder(MetadataSearchDataSource.Factory(dataSource, networkState), config).build()
    }
}
