/*
 * Shows a paged list of videos that match one metadata key and value, inside a parent video detail
 * or collection details screen. onViewCreated builds a view model whose search callback reads the
 * query from the fragment arguments each time it is called. That lets setMetadata change the query
 * by rewriting the arguments and calling refresh. Results and network state reach the screen only
 * after startObserving is called; it waits for a view lifecycle owner before binding the adapter
 * and the loading and error views. The screen analytics event is sent once per visit, guarded by
 * screenEventDispatched, which is reset on pause or when the video detail view expands.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import io.reactivex.Single
import java.util.Locale
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ItemListPage
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.setPadding
import tv.vhx.home.HomeActivity
import tv.vhx.util.NetworkState
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NetworkErrorView
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.video.VideoDetailFragment

/**
 * Listens to video detail UI state so that collapsing or dismissing that view counts as returning
 * to this screen for analytics.
 */
class MetadataSearchFragment : Fragment(), VideoDetailFragment.VideoDetailUiStateListener {

    /* Companion */
    companion object {
        const val TAG = "tv.vhx.video.metadata.MetadataSearchFragment"
        /**
         * Argument keys; the query key and value are read at page-load time, so they must stay in
         * the arguments bundle for the fragment's lifetime.
         */
        const val METADATA_QUERY_KEY = "query_key"
        const val METADATA_QUERY_VALUE = "query_value"
        const val PARENT_COLLECTION_ID = "parent_collection_id"
        const val VIDEO_ID = "video_id"

        /**
         * The ids are put only when non-null, so an absent id reads back as 0 from getLong, which
         * sendScreenEvent turns into null.
         */
        fun newInstance(
            metadata: SearchableMetadata,
            parentCollectionId: Long? = null,
            videoId: Long? = null
        ) =
            MetadataSearchFragment().apply {
                arguments = bundleOf(
                    METADATA_QUERY_KEY to metadata.queryKey,
                    METADATA_QUERY_VALUE to metadata.queryValue
                ).also { args ->
                    parentCollectionId?.let { collectionId -> args.putLong(PARENT_COLLECTION_ID, collectionId) }
                    videoId?.let { id -> args.putLong(VIDEO_ID, id) }
                }
            }
    }

    /* Private Properties */
    private lateinit var model: MetadataSearchViewModel
    /**
     * Set in onViewCreated; setMetadata or refreshIfEmpty called before the view exists would hit
     * an uninitialized property.
     */
    private lateinit var adapter: MetadataSearchAdapter
    /**
     * True once the screen event for the current visit is sent; cleared by onPause and by an
     * EXPANDED detail state.
     */
    private var screenEventDispatched = false

    /**
     * Registered against viewLifecycleOwnerLiveData, so each new view gets observers tied to its
     * own lifecycle, and they are removed when that view is destroyed; a null owner (view gone)
     * binds nothing.
     */
    private val lifeCycleOwnerObserver by lazy {
        Observer<LifecycleOwner> { owner ->
            owner?.run {
                model.videos.observe(this, Observer { videos ->
                    adapter.submitList(videos)
                }
                )

                model.networkState.observe(this, Observer { state ->
                    when (state.status) {
                        // Hides the full-screen loading view and shows the error view; the
                        // adapter's loading row is not removed on this path.
                        NetworkState.Status.FAILED -> {
                            requireView().findViewById<View>(R.id.loadingView).visibility = View.GONE
                            showNetworkErrorView()
                        }
                        NetworkState.Status.SUCCESS -> {
                            requireView().findViewById<View>(R.id.loadingView).visibility = View.GONE
                            adapter.hideLoadingItem()
                            hideNetworkErrorView()
                        }
                        // A first page (empty list) shows the full-screen loading view, while
                        // later pages keep the rows visible and add a loading row at the end.
                        NetworkState.Status.RUNNING -> {
                            if (adapter.itemCount == 0) {
                                requireView().findViewById<View>(R.id.loadingView).visibility = View.VISIBLE
                            } else {
                                adapter.showLoadingItem()
                            }
                        }
                    }
                })
            }
        }
    }

    /* Lifecycle */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_metadata_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        // Reads the arguments at call time, not at creation, so setMetadata changes what the next
        // page request searches for.
        val searchCallback: (nextPage: Int) -> Single<ItemListPage<Item>> =
            { nextPage ->
                val args = requireArguments()
                val queryKey = args.getString(METADATA_QUERY_KEY)
                if (queryKey.isNullOrBlank()) {
                    // A missing or blank key yields an empty page without calling the API.
                    Single.just(ItemListPage<Item>(0, 0))
                } else {
                    // A missing value is sent as an empty string.
                    val queryValue = args.getString(METADATA_QUERY_VALUE) ?: ""
                    val metadata =
                        SearchableMetadataImpl(queryKey, queryValue)
                    productApiClient.searchForVideos(metadata, nextPage)
                }
            }
        // Always answers with an empty page, so this screen loads no collection results.
        val collectionCallback: (nextPage: Int) -> Single<ItemListPage<Item>> =
            { Single.just(ItemListPage<Item>(0, 0)) }
        val factory =
            MetadataSearchViewModel.Factory(
                searchCallback,
                collectionCallback
            )
        // The factory is used only when no model exists yet for this fragment; otherwise the
        // existing model is returned.
        model = ViewModelProvider(this, factory).get(MetadataSearchViewModel::class.java)

        requireView()
            .findViewById<RecyclerView>(R.id.searchResultRecyclerView).apply {
                layoutManager =
                    SafeLinearLayoutManager(this@MetadataSearchFragment.context)
            }
        // Bottom padding equals the collapsed video detail height plus 8dp, so the last row can
        // scroll clear of that collapsed view.
        val resultsBottomPadding: Int =
            resources.getDimensionPixelOffset(R.dimen.video_detail_collapsed_height_size) + resources.getDimensionPixelOffset(
                R.dimen.margin_8dp
            )

        requireView().findViewById<RecyclerView>(R.id.searchResultRecyclerView)
            .setPadding(bottom = resultsBottomPadding)

        // Tapping a row opens the video detail through HomeActivity; when this screen sits in a
        // collection details fragment, that parent's back stack entry is popped as well.
        adapter =
            MetadataSearchAdapter { item ->
                val detailFragment =
                    VideoDetailFragment.newInstance(item.id, null, false)
                (activity as HomeActivity).navigateToFragment(detailFragment)
                if (parentFragment is CollectionDetailsFragment) {
                    // Hide (Destroy) Collection Details Fragment
                    parentFragmentManager.popBackStackAllowingStateLoss()
                }
            }
        requireView().findViewById<RecyclerView>(R.id.searchResultRecyclerView)
            .apply {
                adapter = this@MetadataSearchFragment.adapter
            }

        requireView().findViewById<NetworkErrorView>(R.id.networkErrorView).apply {
            // Retry reloads through the model and puts the error view into its loading state;
            // showNetworkErrorView stops that state if the retry fails again.
            setOnRetryButtonListener {
                model.refresh()
                startLoading()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Not sent while the fragment is hidden; a later COLLAPSED or DISMISSED state sends it
        // instead.
        if (isVisible()) {
            sendScreenEvent()
        }
    }

    override fun onPause() {
        super.onPause()
        // The next resume is a new visit, so it reports the screen again.
        screenEventDispatched = false
    }

    /* VideoDetailUiStateListener*/
    override fun onVideoDetailUiStateChanged(currentState: VideoDetailFragment.VideoDetailUiStateListener.UiState) {
        // State changes are ignored while this screen is hidden, so they never produce an event
        // for it.
        if (!isVisible()) return
        when (currentState) {
            // Clearing the flag makes the next COLLAPSED or DISMISSED state report this screen as
            // a new visit.
            VideoDetailFragment.VideoDetailUiStateListener.UiState.EXPANDED -> screenEventDispatched =
                false
            VideoDetailFragment.VideoDetailUiStateListener.UiState.COLLAPSED, VideoDetailFragment.VideoDetailUiStateListener.UiState.DISMISSED -> sendScreenEvent()
            else -> Unit
        }
    }

    /* Private */
    private fun sendScreenEvent() {
        if (!screenEventDispatched) {
            // A missing id reads as 0, so takeIf turns it, or any non-positive id, into null for
            // the event.
            val parentCollectionId = arguments?.getLong(PARENT_COLLECTION_ID)?.takeIf { it > 0 }
            val videoId = arguments?.getLong(VIDEO_ID)?.takeIf { it > 0 }
            AnalyticsClient.sendScreenEvent(Screen.METADATA_SEARCH, parentCollectionId, videoId)
            screenEventDispatched = true
        }
    }

    private fun showNetworkErrorView() {
        // When the error view is already shown (a failed retry), only its loading state is stopped
        // and the fade-in is not replayed.
        if (requireView().findViewById<NetworkErrorView>(R.id.networkErrorView).isVisible) {
            requireView().findViewById<NetworkErrorView>(R.id.networkErrorView)?.stopLoading()
            return
        }
        // Starts fully transparent and fades to opaque over 200 ms; the view becomes visible only
        // when the animation starts.
        requireView().findViewById<NetworkErrorView>(R.id.networkErrorView).alpha = 0f
        requireView().findViewById<NetworkErrorView>(R.id.networkErrorView).apply {
            animate()
                .alpha(1f)
                .setDuration(200)
                .withStartAction {
                    this@apply.visibility = View.VISIBLE
                }
                .withEndAction {
                    alpha = 1f
                }
                .start()
        }
    }

    private fun hideNetworkErrorView() {
        // Dismissed without animation and then forced to GONE, so the list is immediately
        // unobstructed.
        requireView().findViewById<NetworkErrorView>(R.id.networkErrorView)
            .dismiss(animate = false)
        requireView().findViewById<NetworkErrorView>(R.id.networkErrorView).visibility = View.GONE
    }

    private fun setupToolbar() {
        // This capitalized title is later the baseline that setMetadata compares against to detect
        // a new query.
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title =
            requireArguments().getString(METADATA_QUERY_VALUE)
                ?.capitalize(Locale.getDefault())
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            .setOnMenuItemClickListener { item: MenuItem? ->
                if (item?.itemId == R.id.action_close_metadata_search) {
                    when (val currentFragment = parentFragment) {
                        is VideoDetailFragment -> {
                            // Show Video Detail Fragment
                            currentFragment.closeMetadataSearch()
                        }
                        is CollectionDetailsFragment -> {
                            // Hide (Destroy) Collection Details Fragment
                            parentFragmentManager.popBackStackAllowingStateLoss()
                        }
                    }
                }
                // Returning false leaves the menu click unconsumed.
                false
            }
    }

    /* Public */

    fun startObserving() {
        // Must be called for results to appear; LiveData ignores a repeated call with the same
        // observer and owner.
        viewLifecycleOwnerLiveData.observe(this, lifeCycleOwnerObserver)
    }

    /**
     * For example, with title "Drama", the value "comedy" capitalizes to "Comedy", which differs,
     * so the arguments are rewritten and results reloaded; the value "drama" gives "Drama", so
     * only an empty list is refreshed.
     */
    fun setMetadata(
        metadata: SearchableMetadata,
        parentCollectionId: Long?,
        videoId: Long?
    ) {
        // A change in query is detected by comparing the capitalized value against the toolbar
        // title. For the same value, results are reloaded only if the list is empty.
        if (metadata.queryValue.capitalize(Locale.getDefault()) != requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title) {
            requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title =
                metadata.queryValue.capitalize(Locale.getDefault())
            val args = requireArguments()
            args.putString(METADATA_QUERY_KEY, metadata.queryKey)
            args.putString(METADATA_QUERY_VALUE, metadata.queryValue)
            // Old ids are removed first so that a null id does not keep the previous query's value
            // for analytics.
            args.remove(PARENT_COLLECTION_ID)
            parentCollectionId?.let { value -> args.putLong(PARENT_COLLECTION_ID, value) }
            args.remove(VIDEO_ID)
            videoId?.let { value -> args.putLong(VIDEO_ID, value) }
            // Clearing the list drops itemCount to 0, so the RUNNING state shows the full-screen
            // loader instead of a loading row.
            adapter.submitList(null)
            model.refresh()
        } else {
            refreshIfEmpty()
        }
    }

    /**
     * Delegates to the view model.
     */
    fun dispose() = model.dispose()

    fun refreshIfEmpty() {
        // A non-empty list is left as is, so repeated calls do not reload results already shown.
        if (adapter.itemCount == 0) {
            model.refresh()
        }
    }
}
