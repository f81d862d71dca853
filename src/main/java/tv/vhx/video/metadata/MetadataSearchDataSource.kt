/*
 * Loads items page by page for the Paging library, using a function that returns one page as a
 * Single for a 1-based page number. Each load posts LOADING, then LOADED or an error, to a shared
 * MutableLiveData. Pending requests are kept so that invalidate or dispose can cancel them.
 * Factory builds a new source whenever Paging asks for one and publishes it.
 */
package tv.vhx.video.metadata

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.models.ItemListPage
import tv.vhx.util.NetworkState

class MetadataSearchDataSource private constructor(
        val dataSource: (page: Int) -> Single<ItemListPage<Item>>,
        val networkState: MutableLiveData<NetworkState>)
    : PageKeyedDataSource<Int, Item>() {

    companion object {
        const val PAGE_SIZE: Int = 50
    }

    /**
     * Holds in-flight page requests so that invalidate and dispose can cancel them.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun invalidate() {
        // Disposing pending requests fires their doOnDispose, which posts LOADED so the state does
        // not stay LOADING.
        compositeDisposable.clear()
        super.invalidate()
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Item>) {
        // The first load always asks for page 1 and hands back 2 as the next key. It gives no
        // previous key, so only forward paging happens.
        val disposable = dataSource.invoke(1)
                .doOnDispose { networkState.postValue(NetworkState.LOADED) }
                .doOnSubscribe { networkState.postValue(NetworkState.LOADING) }
                .subscribeBy(
                        onSuccess = { page ->
                            callback.onResult(page.items, null, 2)
                            networkState.postValue(NetworkState.LOADED)
                        },
                        onError = { networkState.postValue(NetworkState.error("Error loading initial page")) }
                )
        compositeDisposable.add(disposable)
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Item>) {
        // No need to implement this
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Item>) {
        // Page n reports n + 1 as its next key; for example, page 2 leads to page 3.
        val disposable = dataSource.invoke(params.key)
                .doOnDispose { networkState.postValue(NetworkState.LOADED) }
                .doOnSubscribe { networkState.postValue(NetworkState.LOADING) }
                .retry(3)
                .subscribeBy(
                        onSuccess = { page ->
                            callback.onResult(page.items, params.key + 1)
                            networkState.postValue(NetworkState.LOADED)
                        },
                        onError = { networkState.postValue(NetworkState.error("Error loading page: ${params.key}")) }
                )
        compositeDisposable.add(disposable)
    }

    /**
     * Cancels pending requests without invalidating the source, so it stays usable.
     */
    fun dispose() {
        compositeDisposable.clear()
    }

    class Factory(
            private val dataSource: (page: Int) -> Single<ItemListPage<Item>>,
            private val networkState: MutableLiveData<NetworkState>
    ): DataSource.Factory<Int, Item>() {

        /**
         * Receives each newly created source, so observers can reach the current one to invalidate
         * or dispose it.
         */
        val sourceLiveData = MutableLiveData<MetadataSearchDataSource>()
        private lateinit var latestSource: MetadataSearchDataSource

        override fun create(): DataSource<Int, Item> {
            return MetadataSearchDataSource(dataSource, networkState).also {
                latestSource = it
                sourceLiveData.postValue(it)
            }
        }
    }
}
