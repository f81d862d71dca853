package tv.vhx.tv.utils

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.models.ItemListPage
import tv.vhx.util.NetworkState

/**
 * An adapter that loads its items page by page (1, 2, …) from a data source. With placeholders,
 * it counts every item the source has and shows [placeHolder] for those not loaded yet; binding
 * one of them asks for the next page.
 */
open class PagedTypedArrayAdapter<T : Any> : ObjectAdapter {

    private val usePlaceholder: Boolean
    val pageSize: Int

    constructor(usePlaceholder: Boolean, pageSize: Int, presenter: Presenter) : super(presenter) {
        this.usePlaceholder = usePlaceholder
        this.pageSize = pageSize
    }

    constructor(usePlaceholder: Boolean, pageSize: Int, presenterSelector: PresenterSelector) : super(presenterSelector) {
        this.usePlaceholder = usePlaceholder
        this.pageSize = pageSize
    }

    /**
     * Maps a page number, counted from 1, to that page's request.
     */
    private var dataSource: ((Int) -> Single<ItemListPage<T>>)? = null
    private var request: Disposable? = null
    /**
     * The page load asks for next; it stays 1 until a first page arrives.
     */
    private var nextPage = 1
    private val loaded = ArrayList<T>()
    private val state = MutableLiveData<NetworkState>()

    val networkState: LiveData<NetworkState> get() = state

    /** The number of items the source has, as its last page told. */
    var totalItems: Int = 0
        private set

    /** The items loaded so far. */
    val items: List<T> get() = loaded

    open val placeHolder: T
        get() = throw IllegalStateException("No placeholder item")

    /**
     * With 20 loaded of 57 total: 57 with placeholders (37 of them placeholders), 20 without.
     */
    open val size: Int
        get() = if (usePlaceholder) maxOf(loaded.size, totalItems) else loaded.size

    /**
     * Before any page the total is unknown, so there is always one more to ask for.
     */
    private val hasMorePages: Boolean
        get() = nextPage == 1 || loaded.size < totalItems

    override fun size(): Int = size

    override fun get(index: Int): T {
        // Any index past the loaded items asks for the next page; the base placeHolder throws, so
        // a subclass that uses placeholders must override it.
        if (index >= loaded.size) {
            fetchNextPage()
            return placeHolder
        }
        return loaded[index]
    }

    fun setDataSource(source: (Int) -> Single<ItemListPage<T>>) {
        dataSource = source
    }

    /** Loads the first page again; the items shown stay until it arrives. */
    fun refresh() {
        request?.dispose()
        request = null
        load(1)
    }

    fun fetchNextPage() {
        // At most one request at a time, so many placeholders bound at once ask for the page only
        // once.
        if (request == null && hasMorePages) load(nextPage)
    }

    /** Shows [page] as the given page of the source, as if it had just been loaded. */
    fun addPage(page: ItemListPage<T>, pageNumber: Int = nextPage) {
        // Page 1 replaces everything loaded, which is how refresh keeps the old items until the
        // new ones arrive.
        if (pageNumber == 1) loaded.clear()
        loaded.addAll(page.items)
        // An empty page ends the list at what is loaded even if the total said more: 40 loaded,
        // total 57, empty page gives 40.
        totalItems = if (page.items.isEmpty()) loaded.size else maxOf(page.total, loaded.size)
        nextPage = pageNumber + 1
        notifyChanged()
    }

    protected fun setItemsInternal(list: List<T>, callback: DiffCallback<T>) {
        // Positional comparison; the change is only skipped when the sizes match and every pair is
        // the same item with the same content.
        val unchanged = list.size == loaded.size && list.indices.all { i ->
            callback.areItemsTheSame(loaded[i], list[i]) && callback.areContentsTheSame(loaded[i], list[i])
        }
        loaded.clear()
        loaded.addAll(list)
        // Never lowers the total, so placeholders for unloaded items stay.
        totalItems = maxOf(totalItems, list.size)
        if (!unchanged) notifyChanged()
    }

    private fun load(page: Int) {
        // With no data source nothing loads and the network state is left as it was.
        val source = dataSource ?: return
        state.value = NetworkState.LOADING
        request = source(page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                request = null
                // The request is cleared first, so a bind during the notification below can
                // already ask for the following page.
                addPage(result, page)
                state.value = NetworkState.LOADED
            }, { error ->
                request = null
                // nextPage is left as it was, so the next fetch tries the failed page again.
                state.value = NetworkState.error(error.message, error)
            })
    }
}
