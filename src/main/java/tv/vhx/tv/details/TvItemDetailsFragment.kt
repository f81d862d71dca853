/*
 * Shows the details screen for one video, collection or tvod in a Leanback TV UI and routes the
 * actions offered on it. readArgs turns the argument bundle into an item id, an item class and
 * optional parent ids, which onCreate hands to a TvItemDetailsViewModel factory. Once the view
 * exists, observers on the model's item, adapter and networkState drive the blurred background,
 * the list content and entrance transition, and the loading overlay, error fragment or geoblocking
 * dialog. Button clicks arrive in onActionClicked, which mostly asks the host TvHomeActivity to
 * navigate to playback, auth, purchase or search screens. A test idling counter is raised twice in
 * onCreate and released as the background image and the item data finish loading.
 */
package tv.vhx.tv.details

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.Row
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Series

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.lang.ref.WeakReference
import java.util.Locale

import kotlin.reflect.KClass

import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingViewModel
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.orZero
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.data.MetadataSearchVideoDataSource
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter
import tv.vhx.tv.details.adapter.TvVideoDetailAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.util.NetworkState
import tv.vhx.util.download.observeOnce
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.util.imaging.GlideApp
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Displays details for a video, a collection or a tvod
 *
 * Due to Android's constraints, arguments must use primitive types.
 * This makes it hard to reconstruct the primary item we are loading for. In order
 * to know what argument to use in Glide to load the background image, we keep the item id
 * and the class of the item in the bundle of arguments.
 */
class TvItemDetailsFragment : DetailsSupportFragment(), OnActionClickedListener {

    /**
     * Null when the fragment is detached or hosted by another activity type, so every navigation
     * call made through it becomes a no-op then.
     */
    val homeActivity: TvHomeActivity?
        get() = activity as? TvHomeActivity

    // Item information for the primary item in the details view, either Video, Collection or Tvod
    private lateinit var itemClass: KClass<*>
    /**
     * Filled by readArgs; Bundle.getLong yields 0 when the key is absent.
     */
    private var itemId: Long = 0L
    /**
     * Only set when the argument is positive; readArgs maps 0 or a negative value to null.
     */
    private var parentCollectionId: Long? = null
    /**
     * Either the explicit TVOD_ID argument or, for a Tvod item, the item's own id; it is forwarded
     * to every playback fragment this screen opens.
     */
    private var tvodId: Long? = null

    /**
     * Assigned in onCreateView; while it is null, loadBlurredBackground does nothing.
     */
    private var backgroundImageView: ImageView? = null
    /**
     * Overlay added above the details layout; it starts hidden and is only shown after a load has
     * been running for three seconds.
     */
    private var loadingView: View? = null

    /**
     * Activity-scoped, so it is shared with the other screens of the same activity; it is passed
     * on when tvod access is verified again.
     */
    private val billingViewModel: BillingViewModel by activityViewModels()

    /**
     * Assigned in onCreate after readArgs, because the factory needs the parsed ids and class.
     */
    lateinit var model: TvItemDetailsViewModel

    /**
     * Holds the play-state lookups started by resume and start-over actions, so they can be
     * dropped with the view.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * The order matters: readArgs must run before the factory is built, and the model must exist
     * before any observer callback reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EspressoIdlingResource.increment() // Wait for the background Glide resource to be ready
        EspressoIdlingResource.increment() // Wait for the item data to be ready

        if (savedInstanceState == null) {
            // The entrance transition is only prepared on a fresh start; the adapter observer
            // later starts it once the content is ready.
            prepareEntranceTransition()
        }

        readArgs()

        // Only reacts while the item is a Tvod. LiveData delivers to this owner only once it is at
        // least started, so the callback cannot run before model is assigned below.
        AccessApiClient.unlockedProductIdsLiveData.observe(this) {
            (model.item.value as? Tvod)?.apply { refreshTvodAccess(this) }
        }

        val presenterSelector = ItemDetailsPresenterSelector(tvodId, this)
        val factory = TvItemDetailsViewModel.Factory(
                itemClass,
                itemId,
                parentCollectionId,
                tvodId,
                presenterSelector
        )
        // ViewModelProvider scoped to this fragment returns the same view model across
        // configuration changes, so the factory's arguments only matter the first time.
        model = ViewModelProvider(this, factory).get(TvItemDetailsViewModel::class.java)

        onItemViewClickedListener = ItemViewClickedListener()
        // Forwards row selections to whichever adapter the model currently holds; with no adapter
        // yet, selections are ignored.
        setOnItemViewSelectedListener(BaseOnItemViewSelectedListener<Any> { itemViewHolder, item, rowViewHolder, row ->
            model.adapter.value?.onItemSelected(itemViewHolder, item, rowViewHolder, row as? Row)
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tv_details, container, false)
        view?.apply {
            // Leanback's own details view is nested inside this fragment's layout, so the
            // background image can sit behind it.
            val baseView = super.onCreateView(inflater, container, savedInstanceState)
            findViewById<FrameLayout>(R.id.details_container).addView(baseView)
            backgroundImageView = findViewById(R.id.background)
            // Usually finds no item yet and returns early; the item observer calls it again once
            // the item arrives.
            loadBlurredBackground()
            loadingView = inflater.inflate(R.layout.loading_overlay, container, false)
            (this as ViewGroup).addView(loadingView)
            loadingView?.visibility = View.GONE
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each non-null item reloads the background. For a collection or tvod with items, the
        // idling release is left to the adapter observer, which waits for rows to load.
        model.item.observe(viewLifecycleOwner) {
            if (it != null) {
                loadBlurredBackground()
                when (it) {
                    is Video -> {
                        // Videos don't have a details overview row header.
                        // No need to wait for anything else, the data is ready
                        EspressoIdlingResource.decrement()
                    }
                    is Collection, is Tvod -> {
                        // Only done here when there is nothing to fetch
                        if ((it as? Collection)?.itemsCount == 0 || (it as? Tvod)?.itemsCount == 0) {
                            EspressoIdlingResource.decrement()
                        }
                    }
                }
            }
        }

        model.adapter.observe(viewLifecycleOwner) {
            // Replacing the fragment's adapter swaps the whole row list shown by Leanback.
            adapter = it

            val waitForLoad: LiveData<*>?

            when (it) {
                is TvVideoDetailAdapter -> {
                    it.purchaseButtonText = arguments?.getString(PURCHASE_BUTTON_TEXT)
                    // Posted to run on a later main-thread pass instead of synchronously inside
                    // this observer callback.
                    AndroidSchedulers.mainThread().scheduleDirect {
                        startEntranceTransition()
                    }
                    waitForLoad = null
                }
                is TvCollectionDetailAdapter -> {
                    it.tvHomeActivityRef = WeakReference<TvHomeActivity>(homeActivity)
                    // Collection screens also wait for the overview row's actions; a null value
                    // means they are not loaded yet.
                    waitForLoad = it.detailsOverviewRow.actionsLoadedLiveData
                }
                else -> {
                    waitForLoad = null
                }
            }
            it?.apply {
                registerObserver(object : ObjectAdapter.DataObserver() {
                    override fun onChanged() {
                        // Collections are ready once their rows and, if needed, their actions are loaded
                        if (this@apply !is TvVideoDetailAdapter && (waitForLoad == null || waitForLoad.value != null)) {
                            unregisterObserver(this)
                            startEntranceTransition()
                            EspressoIdlingResource.decrement()
                        }
                    }
                })
                // Called after the observer is registered so the first page's change notification
                // is not missed.
                fetchNextPage()
            }
        }

        model.networkState.observe(viewLifecycleOwner) {
            // Null states are ignored entirely.
            when (it?.status ?: return@observe) {
                NetworkState.Status.SUCCESS -> {
                    loadingView?.visibility = View.GONE
                    removeErrorFragment()
                }
                NetworkState.Status.FAILED -> {
                    loadingView?.visibility = View.GONE
                    if (it.exception.isGeoBlockingException()) {
                        // The parent collection is reported only for videos; for collections and
                        // tvods the event carries just the item id.
                        val parentCollectionId: Long? = if (itemClass == Video::class) {
                            parentCollectionId
                        } else {
                            null
                        }
                        AnalyticsClient.sendScreenEvent(Screen.UNAVAILABLE_GEOBLOCKED, parentCollectionId, itemId)
                        val title = getString(R.string.video_player_errors_geoblocked_title_error)
                        val message = getString(R.string.video_player_errors_geoblocked_message_error)
                        val dialog = TvFullScreenDialog.newInstance(title, message)
                        // Dismissing the geoblocking dialog leaves the details screen through the
                        // activity's back handling.
                        dialog.setOnDismissListener { homeActivity?.onBackPressed() }
                        dialog.setPositiveButton(R.string.general_ok_button)
                                .show(childFragmentManager)
                    } else {
                        // The error fragment's retry asks the model to load again; a later SUCCESS
                        // state removes it.
                        showErrorFragment(
                                R.id.layout_container,
                                customizationBlock = { },
                                retryAction = { model.retry() }
                        )
                    }
                }
                NetworkState.Status.RUNNING -> {
                    // Show the loading view only if no error is displayed
                    // and the load takes longer than 3 seconds
                    if (childFragmentManager.fragments.none { f -> f is TvErrorFragment }) {
                        // The delayed check compares the state at the time it fires, so a load
                        // that ends within 3000 ms never shows the overlay.
                        view.postDelayed({
                            if (model.networkState.value == NetworkState.LOADING) {
                                loadingView?.visibility = View.VISIBLE
                            }
                        }, 3000L)
                    }
                }
            }
        }
    }

    override fun startEntranceTransition() {
        // Enables the body view, when the layout has one, before Leanback runs its own transition.
        view?.findViewById<View>(R.id.body)?.isEnabled = true
        super.startEntranceTransition()
    }

    override fun onResume() {
        super.onResume()
        // Send the screen event once the item is available and the view is visible
        model.item.observeOnce(viewLifecycleOwner) { item ->
            item.takeIf { view?.visibility == View.VISIBLE }?.let {
                when (it) {
                    is Video -> {
                        // If we have a parent collection id use it
                        val collectionId = parentCollectionId ?: it.canonicalCollectionId
                        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, collectionId, itemId)
                    }
                    else -> {
                        // Tvods also report as a collection detail screen, keyed by their own id.
                        AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, itemId)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes pending lookups but keeps the container usable, so it can take new
        // subscriptions when the view is recreated.
        compositeDisposable.clear()
    }

    override fun setupDetailsOverviewRowPresenter(presenter: FullWidthDetailsOverviewRowPresenter?) {
        // isDetailsRowCentered reads the item at the time the presenter is set up; if no item is
        // loaded yet, it returns false and the 32dp margin is used.
        val offset = if (isDetailsRowCentered()) {
            resources.getDimensionPixelOffset(R.dimen.tv_item_details_top_offset)
        } else {
            resources.getDimensionPixelOffset(R.dimen.margin_32dp)
        }
        val offSetDef = ItemAlignmentFacet.ItemAlignmentDef().apply {
            itemAlignmentViewId = R.id.details_frame
            // A negative offset with zero percent keeps the details frame the given number of
            // pixels away from the alignment line, independent of the frame's height.
            itemAlignmentOffset = -offset
            itemAlignmentOffsetPercent = 0f
        }
        presenter?.apply {
            setFacet(ItemAlignmentFacet::class.java, ItemAlignmentFacet().apply {
                alignmentDefs = arrayOf(offSetDef)
            })
        }
    }

    //region Custom Actions methods
    override fun onActionClicked(action: Action?) {
        // A null action matches no branch and does nothing.
        when (action?.id) {
            // Watch
            TvItemDetailsAdapter.WATCH -> {
                val videoId = if (itemClass == Video::class) {
                    // Returns without navigating while the item is not loaded yet.
                    model.item.value?.id ?: return
                } else {
                    (adapter as? TvCollectionDetailAdapter)?.startWatchingTargetVideoId ?: return
                }

                val fragment = TvPlaybackFragment(videoId, parentCollectionId, tvodId)
                homeActivity?.navigateToFragment(fragment)
            }

            // Resume or play again
            TvItemDetailsAdapter.START_OVER,
            TvItemDetailsAdapter.RESUME -> {
                val playVideoId = if (itemClass == Video::class) {
                    // Same as for watch: the video's own id, or for a collection the first video,
                    // with no navigation when neither exists.
                    model.item.value?.id ?: return
                } else {
                    // For collections play the first Video
                    (adapter as? TvCollectionDetailAdapter)?.firstVideoOrNull?.id ?: return
                }

                // Looks up whether the video was completed so a finished video starts over. The start
                // over action always starts over. A failed lookup counts as not completed, so the video
                // resumes.
                productApiClient.video(playVideoId)
                        .playState()
                        .map { it.completed }
                        .onErrorReturn { false }
                        .observeOn(AndroidSchedulers.mainThread()) // The actual UI should be done on the main thread
                        .subscribe { completed, _ ->
                            val startOver = completed == true || action?.id == TvItemDetailsAdapter.START_OVER
                            homeActivity?.navigateToFragment(TvPlaybackFragment(playVideoId, parentCollectionId, tvodId, startOver))
                        }.addTo(compositeDisposable)
            }

            // Trailer
            TvItemDetailsAdapter.TRAILER -> {
                // A collection always supplies a value, so the tvod branch only runs for other
                // items; if the item is neither type, id 0 is passed to playback.
                var trailerId = (model.item.value as? Collection)?.getTrailerIdOrZero()
                        ?: ((model.item.value as? Tvod)?.trailerVideoId).orZero()
                val fragment = TvPlaybackFragment(trailerId, parentCollectionId, tvodId)
                homeActivity?.navigateToFragment(fragment)
            }

            // My list
            TvItemDetailsAdapter.MY_LIST -> {
                // The model owns the my-list state change.
                model.toggleMyList()
            }

            // Metadata
            TvItemDetailsAdapter.METADATA -> {
                val metadataDialog = TvMetadataDialog().apply {
                    (model.item.value as? MetadataHolder)?.let { holder ->
                        setMetadata(holder.metadata?.series, holder.metadata?.cast, holder.metadata?.crew, holder.metadata?.genres, holder.metadata?.tags)
                    }
                    setOnItemSelected {
                        when (it) {
                            is Series -> {
                                // A selected series opens a new details screen as a Collection,
                                // keeping the current tvod as its parent.
                                it.id?.also { seriesId ->
                                    homeActivity?.navigateToFragment(newInstance(seriesId, Collection::class, parentTvodId = tvodId))
                                }
                            }
                            is SearchableMetadata -> startSearchFragment(it)
                        }
                    }
                }
                metadataDialog.show(childFragmentManager)
            }

            // Purchase options
            8L -> {
                showPurchaseOptionsDialog()
            }

            // Unlock
            9L -> {
                // Only a Tvod item can start the purchase here; other items hand the flow to the
                // activity.
                if (model.item.value is Tvod) {
                    triggerPurchaseDialog()
                } else {
                    // Close this screen and trigger the purchase options dialog.
                    homeActivity?.closeDetailsAndOpenPurchaseDialog()
                }
            }

            // Reload tvod access
            10L -> {
                (model.item.value as? Tvod)?.apply { refreshTvodAccess(this) }
            }

            // Sign in or link device
            TvItemDetailsAdapter.SUBSCRIBE,
            TvItemDetailsAdapter.SIGN_IN -> {
                // Both sign-in and subscribe start the auth gate at the association step.
                homeActivity?.navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION))
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        adapter?.apply {
            if (hidden.not()) {
                // Rebinds every row when the screen becomes visible again, so rows show state that
                // changed while it was hidden.
                notifyItemRangeChanged(0, size())
            }
        }

        (childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as? TvMetadataDialog)?.apply {
            if (hidden) {
                // Only the dialog window is hidden; the dialog fragment stays attached so it can
                // be shown again with focus restored.
                dialog?.hide()
            } else {
                restoreFocus()
                dialog?.show()
            }
        }
    }

    /**
     * Launches a [TvItemsGridFragment] when searching for metadata.
     * @see[MetadataSearchVideoDataSource]
     */
    private fun startSearchFragment(searchable: SearchableMetadata) {
        val dataSource = MetadataSearchVideoDataSource(searchable)

        // The title is the query value with its first letter capitalized in the default locale.
        val title = searchable.queryValue.capitalize(Locale.getDefault())
        val collectionId = parentCollectionId ?: (model.item.value as? Video)?.canonicalCollectionId
        val videoId = if (itemClass == Video::class) itemId else null
        // Example: a Tvod screen with item id 7 passes videoId null and tvodId 7; the local tvodId
        // shadows the field.
        val tvodId = if (itemClass == Tvod::class) itemId else null

        TvItemsGridFragment.newInstance(title, dataSource, Screen.METADATA_SEARCH, collectionId, videoId, tvodId)
                .also { homeActivity?.navigateToFragment(it) }
    }

    /**
     * Reads the args from the bundle. When in a collection or tvod we may have the id of
     * the parent passed to the bundle.
     */
    private fun readArgs() {
        arguments?.also {
            itemId = it.getLong(ITEM_ID)

            // The stored canonical class name picks the type; any other or missing name falls back
            // to Collection.
            itemClass = when (it.getString(ITEM_CLASS)) {
                Video::class.java.canonicalName -> {
                    Video::class
                }
                Tvod::class.java.canonicalName -> {
                    Tvod::class
                }
                else -> {
                    Collection::class
                }
            }

            parentCollectionId = it.getLong(PARENT_COLLECTION_ID).takeIf { parentId -> parentId > 0 }
            // Example: a Tvod opened with item id 42 and no TVOD_ID argument reads 0, maps it to
            // null and falls back to 42.
            tvodId = it.getLong(TVOD_ID).takeIf { parentId -> parentId > 0 }
                    ?: if (itemClass == Tvod::class) {
                        itemId
                    } else {
                        null
                    }
        }
    }

    /**
     * Loads the blurred image if the item has one available and the view is created.
     */
    private fun loadBlurredBackground(): ViewTarget<ImageView, Drawable>? {
        return backgroundImageView?.let { backgroundView ->
            val item = model.item.value ?: return null
            // Returns null when the item is not loaded or has no blurred 16:9 thumbnail.
            val url = item.thumbnails?.aspectRatio16by9?.blurred ?: return null

            // Loading through the application context ties the request to the application
            // lifecycle instead of this fragment's.
            return@let GlideApp.with(backgroundView.context.applicationContext)
                    .load(url)
                    .placeholder(ThemeManager.getPlaceholderDrawable(backgroundView.context))
                    .transition(DrawableTransitionOptions.with { _, _ ->
                        DrawableCrossFadeTransition(CROSS_FADE_DURATION, false)
                    })
                    .addListener(BackgroundRequestListener())
                    .into(backgroundView)
        }
    }

    private fun isDetailsRowCentered(): Boolean {
        // Only video screens use the centered top offset.
        return model.item.value is Video
    }

    private fun showPurchaseOptionsDialog() {
        val title = getString(R.string.product_purchase_unavailable_error_title_text)
        val message = getString(R.string.product_purchase_unavailable_text)
        // Only shows a message that purchasing is unavailable, closed with an OK button.
        TvFullScreenDialog.newInstance(title, message)
                .setPositiveButton(R.string.general_ok_button)
                .show(childFragmentManager)
    }

    /**
     * The collection adapter re-checks access and both its result and error are ignored; without
     * such an adapter every row is rebound instead, e.g. notifyItemRangeChanged(0, 5) for five
     * rows.
     */
    private fun refreshTvodAccess(tvod: Tvod) {
        (adapter as? TvCollectionDetailAdapter)?.verifyAccess(tvod)
                ?.subscribe({}, {})
                // Fallback when the adapter can't verify the access
                ?: adapter?.notifyItemRangeChanged(0, adapter?.size() ?: 0)
    }

    /**
     * Does nothing unless the item is a Tvod.
     */
    fun triggerPurchaseDialog() {
        val unlockedTvod = model.item.value as? Tvod ?: return
        val tvodAccessInfo = AccessApiClient.lastTvodAccessLiveData.value as? TvodAccessInfo

        // Cached access info is used only when it belongs to this tvod and loaded without error;
        // example: info for product 10 while showing tvod 12 triggers a fresh verification instead
        // of opening the gate.
        if (tvodAccessInfo == null || tvodAccessInfo.productId != unlockedTvod.id || tvodAccessInfo.loadError != null) {
            // Re-load the access and try the purchase again
            AccessApiClient.verifyTvodAccess(unlockedTvod, billingViewModel)
        } else {
            homeActivity?.navigateToFragment(TvodGateFragment())
        }
    }
    //endregion

    class BackgroundRequestListener : RequestListener<Drawable> {
        /**
         * Returning false lets Glide go on and handle the failure on the target as usual.
         */
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            EspressoIdlingResource.decrement() // Done loading
            return false
        }

        /**
         * Returning false lets Glide set the drawable on the image view with the cross-fade.
         */
        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            EspressoIdlingResource.decrement() // Done loading
            return false
        }
    }

    /**
     * Inner so it can read the model, the adapter and the item class of this screen.
     */
    private inner class ItemViewClickedListener : DefaultItemViewClickedListener {
        override val activity: TvHomeActivity?
            get() = homeActivity

        /**
         * Video screens have no parent; otherwise the row whose id matches is looked up, and a
         * list row backed by an ItemArrayAdapter yields that adapter's item, while no match or
         * another row type falls back to the screen's own item.
         */
        override fun getParent(rowId: Long): Item? {
            if (itemClass != Video::class) {
                return model.adapter.value?.items?.firstOrNull { item ->
                    item.id == rowId
                }?.run {
                    if (this is ListRow && adapter is ItemArrayAdapter) {
                        return@run (adapter as ItemArrayAdapter).item
                    }
                    return@run null
                } ?: model.item.value
            }
            return null
        }

        override fun getVideoFragment(video: Video, collectionId: Long?, tvodId: Long?): Fragment {
            // The purchase button text is taken from a collection adapter; for other adapters it
            // is null.
            return newInstance(video, collectionId, tvodId, (adapter as? TvCollectionDetailAdapter)?.purchaseButtonText)
        }
    }

    companion object {

        /**
         * Milliseconds for the background cross-fade.
         */
        private const val CROSS_FADE_DURATION = 200

        // Argument keys
        const val ITEM_ID = "TvItemDetailsFragment.ItemId"
        /**
         * Holds the canonical class name that readArgs matches against Video and Tvod.
         */
        const val ITEM_CLASS = "TvItemDetailsFragment.ItemClass"
        const val PARENT_COLLECTION_ID = "TvItemDetailsFragment.CollectionId"
        const val TVOD_ID = "TvItemDetailsFragment.TvodId"
        const val PURCHASE_BUTTON_TEXT = "TvItemDetailsFragment.PurchaseButtonText"

        /**
         * Creating the fragment requires knowing the id and the type of item to display.
         */
        fun newInstance(item: Item, parentCollectionId: Long? = null, parentTvodId: Long? = null, purchaseButtonText: String? = null): TvItemDetailsFragment {
            // Uses the runtime class of the item, so a Video passed as Item is stored as a Video.
            return newInstance(item.id, item::class, parentCollectionId, parentTvodId, purchaseButtonText)
        }

        /**
         * Creating the fragment requires knowing the id and the type of item to display.
         */
        fun newInstance(itemId: Long, itemClass: KClass<out Item>, parentCollectionId: Long? = null, parentTvodId: Long? = null, purchaseButtonText: String? = null): TvItemDetailsFragment {
            // TVOD_ID is written only with a parent tvod or for a Tvod item; example:
            // newInstance(42, Tvod::class) stores 42. The parent collection is written only when
            // non-null, the button text even when null.
            return TvItemDetailsFragment().apply {
                arguments = Bundle().apply {
                    putLong(ITEM_ID, itemId)
                    (parentTvodId ?: if (itemClass == Tvod::class) itemId else null)?.also {
                        putLong(TVOD_ID, it)
                    }
                    putString(ITEM_CLASS, itemClass.java.canonicalName)
                    parentCollectionId?.also { putLong(PARENT_COLLECTION_ID, it) }
                    putString(PURCHASE_BUTTON_TEXT, purchaseButtonText)
                }
            }
        }
    }
}
