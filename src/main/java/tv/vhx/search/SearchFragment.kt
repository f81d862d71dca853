/*
 * Runs the search screen: recent searches appear as a suggestion list, and submitted queries go to
 * SearchViewModel, whose video and collection results fill two pager tabs. A query moves from the
 * SearchView listener or a tapped suggestion into search(), which records it in lastQuery, clears
 * both result adapters, shows the tabs and starts the view model. LiveData observers pass each
 * result list to its adapter and update its loading stage. Once both first pages are in,
 * onBothTabsReady saves the recent search, marks both tabs loaded and may switch to the non-empty
 * tab. Failures show either the no-network overlay or a toast.
 */
package tv.vhx.search

import android.app.SearchManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.extension.lazyBind
import tv.vhx.util.Device
import tv.vhx.util.NetworkState
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.video.VideoDetailFragment

class SearchFragment: NoNetworkOverlayBaseFragment() {

    override val screen: Screen
        get() = Screen.SEARCH

    /**
     * Last query sent to the view model; search() skips a repeat of it unless forced, and an empty
     * value means none has run yet.
     */
    var lastQuery: String = ""
    private var searchViewModel: SearchViewModel? = null

    private var searchView: SearchView? = null

    private val tabLayout: TabLayout? by lazyBind(R.id.search_tab_bar)
    internal val searchViewPager: ViewPager? by lazyBind(R.id.search_pager)
    /**
     * Reads and writes go through the pager, so this is null until setupViews sets it, and setting
     * it does nothing when the pager view is missing.
     */
    private var searchPagerAdapter: SearchPagerAdapter?
        get() = searchViewPager?.adapter as? SearchPagerAdapter
        set(value) { searchViewPager?.adapter = value }

    private val messageLayout: View? by lazyBind(R.id.search_message_layout)
    private val message: TextView? by lazyBind(R.id.search_message)

    internal val suggestionList: RecyclerView? by lazyBind(R.id.search_suggestions)
    /**
     * Backed by the suggestion RecyclerView in the same way as the pager adapter above.
     */
    private var suggestionAdapter: SearchSuggestionAdapter?
        get() = suggestionList?.adapter as? SearchSuggestionAdapter
        set(value) = run { suggestionList?.adapter = value }

    /**
     * Null when no colour argument was given or it was negative; passed on to video details.
     */
    private var customAccentColor: Int? = null
    /**
     * Read once when the fragment is built; a Tvod product turns off the watchlist on video
     * details.
     */
    private val product: Product = BrandedManager.brandedProduct
    private var loadItemsDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Scoped to this fragment, so results and network state outlive a view recreation and are
        // observed again in onViewCreated.
        searchViewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()

        // Recent searches are reloaded on every resume, so the list matches what is stored.
        refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_search, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The default of -1 and any negative value both become null; for example newInstance(id)
        // with no colour gives null here.
        customAccentColor = arguments?.getInt(COLOR_EXTRA, -1)?.takeIf { it >= 0 }

        setupViews(view.context)
        setupSearch()

        message?.text = getString(R.string.search_greetings_message_text)

        // Stays hidden until showSearchingLayout reveals it for a query.
        searchViewPager?.visibility = View.GONE

        updateBottomPadding()

        // Each result observer checks loadedBothFirstPages, so whichever list arrives second
        // triggers onBothTabsReady once both are present.
        searchViewModel?.videoResults?.observe(viewLifecycleOwner){ videoList ->
            searchPagerAdapter?.videoAdapter?.submitList(videoList)

            if (searchViewModel?.loadedBothFirstPages() == true) {
                onBothTabsReady()
            }
        }

        searchViewModel?.collectionResults?.observe(viewLifecycleOwner){ collectionList ->
            searchPagerAdapter?.collectionAdapter?.submitList(collectionList)

            if (searchViewModel?.loadedBothFirstPages() == true) {
                onBothTabsReady()
            }
        }

        // RUNNING shows the searching stage and FAILED goes to onSearchError; other statuses are
        // ignored here, because the LOADED stage is set in onBothTabsReady.
        searchViewModel?.videoNetworkState?.observe(viewLifecycleOwner){
            when (it.status) {
                NetworkState.Status.RUNNING -> searchPagerAdapter?.videoAdapter?.stage = SearchAdapter.Stage.SEARCHING
                NetworkState.Status.FAILED -> onSearchError()
                else -> {}
            }
        }

        searchViewModel?.collectionNetworkState?.observe(viewLifecycleOwner){
            when (it.status) {
                NetworkState.Status.RUNNING -> searchPagerAdapter?.collectionAdapter?.stage = SearchAdapter.Stage.SEARCHING
                NetworkState.Status.FAILED -> onSearchError()
                else -> {}
            }
        }

        // A query that came before the view (the system search intent) is run now.
        if (lastQuery.isNotBlank()) search(lastQuery, true)
    }

    override fun onStop() {
        super.onStop()

        loadItemsDisposable?.dispose()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()

        // The tab bar height may differ after returning to the foreground, and recent searches may
        // have changed.
        updateBottomPadding()
        refresh()
    }

    override fun onBackPressed(): Boolean {
        hideKeyboard()
        // Returns false, so back is not consumed; it only closes the keyboard.
        return false
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()

        updateBottomPadding()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Makes the pager rebind its pages after a configuration change.
        searchPagerAdapter?.notifyDataSetChanged()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        // Forced, so the same query runs again even though it equals lastQuery.
        search(lastQuery, true)
    }

    private fun onBothTabsReady() {
        // Returns early if either list has no value yet; both must be known before tabs are
        // finalised.
        val hasVideos = searchViewModel?.videoResults?.value?.isNotEmpty() ?: return
        val hasCollections = searchViewModel?.collectionResults?.value?.isNotEmpty() ?: return

        hideNoNetworkOverlay()

        context?.let { context ->
            if (lastQuery.isNotBlank() && RecentSearch.addRecentSearch(context, lastQuery)) {
                suggestionAdapter?.add(lastQuery, 0)
                messageLayout?.visibility = View.GONE
            }
        }

        searchPagerAdapter?.videoAdapter?.stage = SearchAdapter.Stage.LOADED
        searchPagerAdapter?.collectionAdapter?.stage = SearchAdapter.Stage.LOADED

        // Moves to the tab that has results: on the videos tab with 0 videos and 3 collections it
        // switches to collections. If both are empty or both have items, the tab stays.
        searchViewPager?.also { pager ->
            if (pager.currentItem == VIDEOS_TAB && !hasVideos && hasCollections) {
                pager.currentItem = COLLECTIONS_TAB
            } else if (pager.currentItem == COLLECTIONS_TAB && hasVideos && !hasCollections) {
                pager.currentItem = VIDEOS_TAB
            }
        }
    }

    private fun onSearchError() {
        // The overlay is shown only when offline and the first pages are not both loaded;
        // otherwise the results already shown stay, the searching stage ends and a toast explains
        // the error.
        if (!ConnectivityHelper.hasNetworkAccess &&
                searchViewModel?.loadedBothFirstPages() != true) {
            showNoNetworkOverlay()
        } else {
            val errorMessage = getString(R.string.search_no_connection_title_error) +
                    "\n" + getString(R.string.search_no_connection_message_error)
            searchPagerAdapter?.videoAdapter?.stage = SearchAdapter.Stage.LOADED
            searchPagerAdapter?.collectionAdapter?.stage = SearchAdapter.Stage.LOADED

            VHXApplication.showToast(errorMessage)
        }
    }

    private fun setupViews(context: Context) {
        suggestionList?.layoutManager = SafeLinearLayoutManager(context)
        suggestionAdapter = SearchSuggestionAdapter(context).apply {
            setListener{ result ->
                when (result) {
                    is SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentSelected -> {
                        // Submitting the query reaches queryListener.onQueryTextSubmit, which runs
                        // search().
                        searchView?.setQuery(result.text, true)
                    }
                    is SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentCleared -> {
                        RecentSearch.clearRecentSearch(context, result.text)
                        remove(result.position)
                        // Removing the last recent search brings the greeting message back.
                        if (itemCount == 0) messageLayout?.visibility = View.VISIBLE
                    }
                }
            }
        }

        searchPagerAdapter = SearchPagerAdapter().apply {
            setOnSearchItemSelectedListener(searchListener)
        }

        with(tabLayout) {
            this?.setupWithViewPager(searchViewPager)
            // Selecting a tab sets the pager page directly.
            this?.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(searchViewPager){
                override fun onTabSelected(tab: TabLayout.Tab) {
                    searchViewPager?.currentItem = tab.position
                }
            })

            // With animate false the duration is 0, so the tab bar is gone before any search.
            hideTabs(false)
        }

        with(searchViewPager) {
            this?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageSelected(position: Int) {
                    val tab = tabLayout?.getTabAt(position)
                    // Posted to the UI handler, so the tab is selected after this page-change
                    // callback returns, not inside it.
                    VHXApplication.uiHandler.post { tab?.select() }
                }
            })
        }
    }

    private fun setupSearch() {
        searchView = findViewById<SearchView>(R.id.search_view)?.apply{
            val searchManager = context?.getSystemService(Context.SEARCH_SERVICE) as? SearchManager
            val searchableInfo = searchManager?.getSearchableInfo(activity?.componentName)
            // Restores lastQuery into the field without submitting it again.
            setQuery(lastQuery, false)
            setSearchableInfo(searchableInfo)
            setOnQueryTextListener(queryListener)
            findViewById<View>(R.id.search_close_btn).apply {
                // Clicks are debounced to one per second; the handler empties the query without
                // submitting, collapses the view and returns to the suggestion list.
                setOnClickListener(DebouncedClickListener(this,
                        TimeUnit.SECONDS.toMillis(1), this@SearchFragment) {
                    searchView?.setQuery("", false)
                    searchView?.isIconified = true

                    hideKeyboard()
                    showTabs()
                    showSuggestionLayout()
                })
            }
        }
    }

    private fun refresh() {
        context?.let { context ->
            val recentSearches = RecentSearch.getRecentSearches(context)
            suggestionAdapter?.setData(recentSearches)
            // The greeting is visible only when there are no recent searches.
            messageLayout?.visibility = if (recentSearches.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    // Tab item switchers

    private fun showSearchingLayout(isInitialSearch: Boolean) {
        // For a new search the layout switch waits until the tab bar animation ends; otherwise it
        // happens at once.
        if (isInitialSearch) {
            showTabs {
                suggestionList?.visibility = View.GONE
                searchViewPager?.visibility = View.VISIBLE
                messageLayout?.visibility = View.GONE
            }
        } else {
            suggestionList?.visibility = View.GONE
            searchViewPager?.visibility = View.VISIBLE
            messageLayout?.visibility = View.GONE
        }
    }

    internal fun showSuggestionLayout() {
        hideTabs(false)
        suggestionList?.visibility = View.VISIBLE
        searchViewPager?.visibility = View.GONE
        messageLayout?.visibility = View.GONE
    }

    private fun showTabs(onShow: () -> Unit = {}) {
        tabLayout?.also { tab ->
            tab.visibility = View.VISIBLE

            // Brings the bar back to its resting place at full opacity over ANIMATION_DURATION ms
            // and runs onShow when the animation ends.
            ViewCompat.animate(tab)
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction { onShow() }
                    .start()
        }
    }

    private fun hideTabs(animate: Boolean, onHide: (() -> Unit)? = null) {
        tabLayout?.also { tab ->
            ViewCompat.animate(tab)
                    .translationY(-tab.height.toFloat())
                    .alpha(0f)
                    .setDuration(if (animate) ANIMATION_DURATION else 0)
                    .withEndAction {
                        tabLayout?.visibility = View.GONE
                        onHide?.invoke()
                    }
                    .start()
        }
    }

    private fun hideKeyboard() {
        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        searchView?.apply {
            // Uses the search field's window token to close the keyboard, then clears focus so the
            // field no longer holds input.
            inputManager?.hideSoftInputFromWindow(windowToken, 0)
            clearFocus()
        }
    }

    private fun updateBottomPadding() {
        searchViewPager?.also { pager ->
            val height = homeActivity?.getTabBarHeight() ?: Device.actionBarHeight
            pager.setPadding(pager.paddingLeft, pager.paddingTop, pager.paddingRight, height)
        }
    }

    /**
     * Searches [query] text
     * @param force calls search even if the query equals [lastQuery]
     */
    fun search(query: String, force: Boolean = false) {
        // Runs when the query is non-blank and new, or when forced: "cats" sent twice runs once,
        // and "  " runs only with force true.
        if ((query.isNotBlank() && query != lastQuery) || force) {
            AnalyticsClient.searchPerformed(query)

            lastQuery = query

            searchPagerAdapter?.also {
                // Posted to the UI handler, so the adapters are cleared and the results layout
                // shown after the current UI work; the view model search starts straight away.
                VHXApplication.uiHandler.post {
                    it.videoAdapter.clear()
                    it.collectionAdapter.clear()
                    showSearchingLayout(true)
                }
            }

            searchViewModel?.search(query)
        }
    }

    // -- Listeners
    private val searchListener : (SearchAdapter.SearchItemSelectedResult) -> Unit = {result ->
        when (result){
            is SearchAdapter.SearchItemSelectedResult.Selected -> {
                // The keyboard is closed before navigating to the detail screen.
                hideKeyboard()
                when (val item = result.item) {
                    is Video -> {
                        AnalyticsClient.sendEvent(PlatformEventType.SEARCH_ITEM_SELECTED,
                                videoId = item.id, videoTitle = item.title)

                        // Video details get the accent colour, if any, and a noWatchlist flag that
                        // is true for Tvod products.
                        val fragment = VideoDetailFragment.newInstance(item.id).apply{
                            this@SearchFragment.customAccentColor?.let {
                                arguments?.putInt("VideoDetail.color", it)
                            }

                            arguments?.putBoolean("VideoDetail.noWatchlist",
                                    this@SearchFragment.product is Tvod)
                        }
                        // The item id as a string is the navigation tag.
                        homeActivity?.navigateToFragment(fragment, item.id.toString())
                    }
                    is Collection -> {
                        AnalyticsClient.sendEvent(PlatformEventType.SEARCH_ITEM_SELECTED,
                                collectionId = item.id, collectionTitle = item.title)

                        val fragment = CollectionDetailsFragment.newInstance(item.id)
                        homeActivity?.navigateToFragment(fragment, item.id.toString())
                    }
                }
            }
            is SearchAdapter.SearchItemSelectedResult.NetworkError -> {
                // A network error reported by an adapter shows the overlay, whose retry runs
                // lastQuery again.
                showNoNetworkOverlay()
            }
        }
    }

    private val queryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // A null query is ignored, and search() itself skips a repeat of lastQuery.
            query?.also(::search)
            // After the close button, the tabs come back first and the results layout appears when
            // their animation ends.
            if (tabLayout?.visibility != View.VISIBLE) {
                showTabs { showSearchingLayout(false) }
            }
            hideKeyboard()
            // True marks the submit as handled here.
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // False leaves typing to the SearchView's default behaviour; results change only on
            // submit.
            return false
        }
    }

    companion object {
        private const val PRODUCT_ID_EXTRA = "Search.productId"

        const val COLOR_EXTRA = "Search.color"

        /**
         * Pager positions that onBothTabsReady compares with the current item.
         */
        const val VIDEOS_TAB = 0
        const val COLLECTIONS_TAB = 1

        private const val ANIMATION_DURATION = 150L

        /**
         * The default colour of -1 becomes no custom colour in onViewCreated.
         */
        fun newInstance(itemId: Long, colorExtra: Int = -1) = SearchFragment().apply{
            arguments = Bundle().apply{
                putLong(PRODUCT_ID_EXTRA, itemId)
                putInt(COLOR_EXTRA, colorExtra)
            }
        }
    }
}
