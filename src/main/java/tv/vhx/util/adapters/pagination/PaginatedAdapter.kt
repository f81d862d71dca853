package tv.vhx.util.adapters.pagination

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter that loads its items a page at a time: page 1 once attached to a RecyclerView,
 * then the next page whenever the list is scrolled near its end, until [totalItems] are loaded or a
 * page comes back empty. Subclasses fetch a page in [executePageRequest] and answer it with
 * [PageRequest.success] or [PageRequest.failed]; a request answered by neither within
 * [REQUEST_TIMEOUT_MS] ends in [onRequestTimeout].
 */
abstract class PaginatedAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    sealed class State {
        object Idle : State()
        object Loading : State()
        object Failed : State()
        object Done : State()
    }

    /** One page to fetch; only its first answer counts, and none after a timeout or a reset. */
    class PageRequest<T> internal constructor(
        val page: Int,
        private val onAnswer: (PageRequest<T>, List<T>?) -> Unit
    ) {
        /**
         * Set by the first answer, a timeout or a cancel; any later answer is ignored.
         */
        internal var answered = false

        fun success(items: List<T>) = onAnswer(this, items)

        fun failed() = onAnswer(this, null)
    }

    private val loadedItems = mutableListOf<T>()
    val items: List<T> get() = loadedItems

    /** The number of items on the server; negative while unknown. */
    open var totalItems: Int = -1

    private var state: State = State.Idle
    private var nextPage = 1
    private var pendingRequest: PageRequest<T>? = null
    private var recyclerView: RecyclerView? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Marks the request answered so a late success or failure is dropped; Failed lets retry ask
     * for the same page.
     */
    private val timeout = Runnable {
        pendingRequest?.let { request ->
            request.answered = true
            pendingRequest = null
            setState(State.Failed)
            onRequestTimeout(request)
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Posted, because notifying the adapter from inside a scroll callback makes
            // RecyclerView throw.
            recyclerView.post { loadMoreIfNeeded() }
        }
    }

    fun getState(): State = state

    val hasMorePages: Boolean
        get() = state != State.Done && (totalItems < 0 || loadedItems.size < totalItems)

    abstract fun executePageRequest(pageRequest: PageRequest<T>)

    open fun onRequestTimeout(pageRequest: PageRequest<T>) {}

    /** Tells the list that [size] items of [page] were added at [index]. */
    open fun notifyPageUpdate(page: Int, index: Int, size: Int) {
        notifyItemRangeInserted(index, size)
    }

    /** Requests the next page, also after a failure. */
    fun loadNextPage() {
        // Blocked while a request runs; a Failed state may ask again.
        if (state == State.Loading || !hasMorePages) return
        val request = PageRequest<T>(nextPage) { pageRequest, pageItems -> answer(pageRequest, pageItems) }
        // Made pending and timed before the request runs, so an answer given inside
        // executePageRequest still cancels the timeout.
        pendingRequest = request
        setState(State.Loading)
        handler.postDelayed(timeout, REQUEST_TIMEOUT_MS)
        executePageRequest(request)
    }

    /** Retries the page that failed or timed out. */
    fun retry() {
        if (state == State.Failed) loadNextPage()
    }

    /** Drops the loaded items and starts again from page 1. */
    fun reset() {
        cancelPendingRequest()
        loadedItems.clear()
        totalItems = -1
        nextPage = 1
        // Set directly; notifyDataSetChanged below rebinds everything anyway.
        state = State.Idle
        notifyDataSetChanged()
        loadNextPage()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.post {
            // Skipped when the adapter was detached, or moved to another list, before this ran.
            if (this.recyclerView !== recyclerView) return@post
            if (loadedItems.isEmpty()) loadNextPage() else loadMoreIfNeeded()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeOnScrollListener(scrollListener)
        this.recyclerView = null
        // A request cut off here is asked again once the adapter is attached again.
        cancelPendingRequest()
    }

    private fun cancelPendingRequest() {
        handler.removeCallbacks(timeout)
        pendingRequest?.answered = true
        pendingRequest = null
        // Back to Idle with nextPage unchanged, so the same page is asked for again.
        if (state == State.Loading) state = State.Idle
    }

    /** A null [pageItems] means the request failed. */
    private fun answer(request: PageRequest<T>, pageItems: List<T>?) {
        if (request.answered) return
        request.answered = true
        if (pendingRequest === request) {
            pendingRequest = null
            handler.removeCallbacks(timeout)
        }
        if (pageItems != null) onPageLoaded(request.page, pageItems) else setState(State.Failed)
    }

    private fun onPageLoaded(page: Int, pageItems: List<T>) {
        val index = loadedItems.size
        loadedItems.addAll(pageItems)
        nextPage = page + 1
        // An empty page ends loading even when totalItems says more remain.
        state = if (pageItems.isEmpty() || !hasMorePages) State.Done else State.Idle
        notifyPageUpdate(page, index, pageItems.size)
        // Posted, so a short page that leaves the list unfilled loads the next one.
        recyclerView?.post { loadMoreIfNeeded() }
    }

    private fun setState(newState: State) {
        // Each real change rebinds the whole list, so views that depend on the state refresh.
        if (state == newState) return
        state = newState
        notifyDataSetChanged()
    }

    /** Loads the next page when the last loaded item is on screen or close to it. */
    private fun loadMoreIfNeeded() {
        // Only a LinearLayoutManager or a subclass of it loads more on scroll.
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager ?: return
        // Failed waits for retry or loadNextPage; scrolling never retries by itself.
        if (state != State.Idle || !hasMorePages) return
        // Before the list is laid out nothing is visible; the scroll listener checks again after
        // the layout.
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // With 40 items, position 35 or later on screen starts the next page.
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible >= itemCount - LOAD_AHEAD_ITEMS) {
            loadNextPage()
        }
    }

    companion object {
        /**
         * 30 seconds for a page's answer.
         */
        const val REQUEST_TIMEOUT_MS = 30_000L
        private const val LOAD_AHEAD_ITEMS = 5
    }
}
