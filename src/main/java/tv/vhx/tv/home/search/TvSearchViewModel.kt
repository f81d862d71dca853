/*
 * Keeps a TvSearchAdapter that loads results through two functions, one for videos and one for
 * collections, each mapping a page number to a Single page of items. The defaults return
 * Single.never(), so a model built without sources gets pages that never emit.
 * setupSearchDataSources swaps both functions for API searches on one query, and refresh passes
 * straight to the adapter.
 */
package tv.vhx.tv.home.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.util.download.manager.productApiClient

class TvSearchViewModel(
        videoDataSource: (Int) -> Single<out ItemListPage<out Item>> = { Single.never() },
        collectionDataSource: (Int) -> Single<out ItemListPage<out Item>> = { Single.never() }
) : ViewModel() {

    var adapter = TvSearchAdapter(videoDataSource, collectionDataSource)

    override fun onCleared() {
        super.onCleared()
        adapter.reset()
    }

    fun setupSearchDataSources(query: String) {
        adapter.apply {
            lastQuery = query
            // Each lambda captures this query, so every page requested afterwards searches it
            // until the next call.
            videoDataSource = { page -> productApiClient.searchForVideos(query, page) }
            collectionDataSource = { page -> productApiClient.searchCollections(query, page) }
        }
    }

    fun refresh() = adapter.refresh()

    class Factory(
            private val videoDataSource: (Int) -> Single<out ItemListPage<out Item>>,
            private val collectionDataSource: (Int) -> Single<out ItemListPage<out Item>>

    ) : ViewModelProvider.Factory {
        // modelClass is ignored: every call builds a TvSearchViewModel, and the cast is unchecked.
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TvSearchViewModel(videoDataSource, collectionDataSource) as T
        }
    }

}
