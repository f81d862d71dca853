/*
 * Fetches one item when created and again on refresh or retry, choosing the request by itemClass.
 * On success it publishes the item, a new row adapter chosen by whether the item is a Video, and
 * LOADED; on failure only the state changes, to an error. All Rx work shares one
 * CompositeDisposable that each load clears, so a new load cancels the one before it, and
 * onCleared ends everything. toggleMyList acts on the last loaded item.
 */
package tv.vhx.tv.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlin.reflect.KClass
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter
import tv.vhx.tv.details.adapter.TvVideoDetailAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.productApiClient

/**
 * Loads the item of a details screen (a video, a collection or a TVOD) and makes the adapter of
 * its rows; [networkState] tells how the load goes.
 */
class TvItemDetailsViewModel(
    private val itemClass: KClass<*>,
    private val itemId: Long,
    private val parentCollectionId: Long?,
    private val tvodId: Long?,
    private val presenterSelector: ItemDetailsPresenterSelector
) : ViewModel() {

    /**
     * Needed because the view model takes constructor arguments; it ignores modelClass and always
     * builds a TvItemDetailsViewModel.
     */
    class Factory(
        private val itemClass: KClass<*>,
        private val itemId: Long,
        private val parentCollectionId: Long?,
        private val tvodId: Long?,
        private val presenterSelector: ItemDetailsPresenterSelector
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            TvItemDetailsViewModel(itemClass, itemId, parentCollectionId, tvodId, presenterSelector) as T
    }

    private val itemData = MutableLiveData<Item?>()
    private val adapterData = MutableLiveData<TvItemDetailsAdapter?>()
    private val state = MutableLiveData<NetworkState?>()
    private val disposables = CompositeDisposable()

    val item: LiveData<Item?> get() = itemData
    val adapter: LiveData<TvItemDetailsAdapter?> get() = adapterData
    val networkState: LiveData<NetworkState?> get() = state

    /**
     * Loading starts as soon as the view model is built, so networkState is already LOADING before
     * any observer attaches.
     */
    init {
        load()
    }

    fun refresh() = load()

    fun retry() = load()

    /** Adds the item to My List or takes it off, then updates the actions. */
    fun toggleMyList() {
        // Does nothing until an item has loaded.
        val item = itemData.value ?: return
        val manager = productApiClient.myListManager
        val screen = if (item is Video) Screen.VIDEO_DETAIL else Screen.COLLECTION_DETAIL
        // Read before the request, so both toasts report the direction that was actually taken.
        val onList = manager.isOnMyList(item)
        (if (onList) manager.removeFromWatchlist(item, parentCollectionId, screen) else manager.addToWatchlist(item, parentCollectionId, screen))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                VHXApplication.showToast(if (onList) R.string.general_my_list_removed_message_text else R.string.general_my_list_added_message_text)
                // Actions are refreshed only on success; a failure leaves them as they were.
                adapterData.value?.updateActions()
            }, {
                VHXApplication.showToast(if (onList) R.string.general_actions_my_list_remove_error else R.string.general_actions_my_list_add_error)
            })
            .addTo(disposables)
    }

    private fun load() {
        // Clearing also drops a My List request still in flight, not only the previous load.
        disposables.clear()
        state.value = NetworkState.LOADING
        // The match is exact KClass equality, so any other class, a subclass of Video included,
        // gets the collection request.
        val request: Single<out Item> = when (itemClass) {
            Video::class -> productApiClient.video(itemId).get()
            Tvod::class -> VimeoOTTApiClient.TvodApiClient.getTvod(itemId)
            else -> productApiClient.collection(itemId).get()
        }
        request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ item ->
                adapterData.value?.dispose()
                itemData.value = item
                // The old adapter was disposed just before, so only one stays live; any non-Video
                // item, a TVOD included, gets the collection adapter.
                adapterData.value = if (item is Video) {
                    TvVideoDetailAdapter(item, tvodId, presenterSelector)
                } else {
                    TvCollectionDetailAdapter(item, tvodId, presenterSelector)
                }
                state.value = NetworkState.LOADED
            }, { error ->
                state.value = NetworkState.error(error.message, error)
            })
            .addTo(disposables)
    }

    override fun onCleared() {
        // Unlike clear, dispose also disposes anything added afterwards at once.
        disposables.dispose()
        adapterData.value?.dispose()
    }
}
