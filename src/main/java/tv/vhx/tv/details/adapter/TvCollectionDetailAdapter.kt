/*
 * Builds the actions and the items row of the details screen for a collection or a TVOD, on top of
 * TvItemDetailsAdapter. The first fetchNextPage loads page 1 from the type-specific source. With
 * it come the first video and, for a signed-in user on a Collection, the started videos;
 * updateActions produces nothing until that load ends. For a TVOD the actions also wait for an
 * access answer, which verifyAccess requests and which arrives through
 * AccessApiClient.lastTvodAccessLiveData. onShownAgain refreshes only the resume video, and later
 * fetchNextPage calls only page the items row; every subscription goes into the shared
 * disposables.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.Action
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingViewModel
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.util.download.manager.productApiClient

/**
 * The details of a collection or a TVOD: its items as a row, watch (or resume, for a signed-in
 * user who started one of its videos) and the trailer; a TVOD the user has no access to offers
 * to unlock it, or to load its access again after a failure.
 */
class TvCollectionDetailAdapter(
    item: Item,
    tvodId: Long?,
    presenterSelector: ItemDetailsPresenterSelector
) : TvItemDetailsAdapter(item, presenterSelector) {

    var tvHomeActivityRef: WeakReference<TvHomeActivity>? = null

    /** The video that Watch plays: the one to resume, else the first one. */
    var startWatchingTargetVideoId: Long? = null
        /**
         * Written only by addWatchActions, so when a TVOD shows Unlock or Reload it keeps whatever
         * value an earlier pass gave it, unlike purchaseButtonText, which is reset.
         */
        private set

    /**
     * The first video of page 1, or of the first season when page 1 starts with a Collection; null
     * when there is none or page 1 failed. For a non-TVOD item it also decides, through
     * accessActions, whether access actions replace Watch.
     */
    var firstVideoOrNull: Video? = null
        private set

    /** The label of the unlock action, handed on to the screens of the items; null with access. */
    var purchaseButtonText: String? = null
        /**
         * Reset to null at the start of every TVOD pass of updateActions and filled only in the
         * unlock branch, so it is non-null exactly while Unlock is shown.
         */
        private set

    /**
     * Page 1 is added by fetchNextPage itself (with addPage(page, 1)); the adapter loads later
     * pages through source.
     */
    private val itemsAdapter = newItemsAdapter(item, tvodId)
    /**
     * For a non-TVOD item the collection's item stream is cut to its first emission; if it emits
     * nothing, an empty ItemListPage is used, so the Single always succeeds with a page.
     */
    private val source: (Int) -> Single<ItemListPage<Item>> = when (item) {
        is Tvod -> { page -> VimeoOTTApiClient.TvodApiClient.items(item.id, page) }
        else -> { page -> productApiClient.collection(item.id).items(page, true).first(ItemListPage()) }
    }
    private var resumeVideo: Video? = null
    /**
     * The last access answer for this TVOD; while it is null, updateActions returns without
     * setting any action.
     */
    private var accessInfo: TvodAccessInfo? = null
    /**
     * Separates the first fetchNextPage, which loads page 1 and the videos the actions need, from
     * later ones, which only page the row.
     */
    private var started = false
    /**
     * Set on success and on failure alike, so the screen always gets its actions even when page 1
     * cannot be loaded.
     */
    private var firstPageLoaded = false

    init {
        // The data source must be set before the row asks for page 2.
        itemsAdapter.setDataSource(source)
        if (item is Tvod) {
            // The live data carries the latest answer for any TVOD, so answers whose productId
            // differs from this item are ignored; the fragment is the lifecycle owner, so
            // observing stops with it.
            AccessApiClient.lastTvodAccessLiveData.observe(presenterSelector.listener) { info ->
                if (info?.productId == item.id) {
                    accessInfo = info
                    updateActions()
                }
            }
            // Both outcomes are dropped here: the answer reaches this adapter through the live
            // data observed above, not through this Completable.
            verifyAccess(item).subscribe({}, {}).addTo(disposables)
        }
    }

    /** Asks again whether the user may watch [tvod]; the answer updates the actions. */
    fun verifyAccess(tvod: Tvod): Completable = Completable.fromAction {
        // Scoped to the hosting activity, so it is the instance that activity's other users share.
        // requireActivity throws when the fragment is detached, and fromAction turns that into an
        // error of the Completable.
        val billingViewModel = ViewModelProvider(presenterSelector.listener.requireActivity()).get(BillingViewModel::class.java)
        AccessApiClient.verifyTvodAccess(tvod, billingViewModel)
    }

    override fun fetchNextPage() {
        if (started) {
            itemsAdapter.fetchNextPage()
            return
        }
        started = true
        val collection = item as? Collection
        // For a TVOD, a non-Collection item or a signed-out user, an empty list stands in, so the
        // zip below still completes.
        val resume: Single<List<Video>> = if (collection != null && VHXApplication.preferences.isLoggedIn) resumeVideos(collection) else Single.just(emptyList())
        // Page 1 → its first video zipped with the resume list → (page, first, resumed). Only an
        // error of source(1) reaches the error branch; the other two fall back to empty lists.
        source(1)
            .flatMap { page -> firstVideos(page).zipWith(resume) { first, resumed -> Triple(page, first.firstOrNull(), resumed.firstOrNull()) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (page, first, resumed) ->
                itemsAdapter.addPage(page, 1)
                // Both videos are stored before updateActions, which reads them to choose between
                // Watch, Resume and access actions.
                firstVideoOrNull = first
                resumeVideo = resumed
                firstPageLoaded = true
                updateActions()
                // The row is added only for a non-empty page; with 0 items the actions still
                // appear, but without Watch, since firstVideoOrNull is then null.
                if (page.items.isNotEmpty()) addItemsRow(item.title, itemsAdapter)
            }, {
                // Page 1 failed: firstVideoOrNull stays null, so actions are built without Watch
                // (access, trailer and common actions only).
                firstPageLoaded = true
                updateActions()
            })
            .addTo(disposables)
    }

    override fun onShownAgain() {
        val collection = item as? Collection
        // A TVOD, any other non-Collection item, or a signed-out user has no resume list to
        // reload, so only the actions are worked out again.
        if (collection == null || !VHXApplication.preferences.isLoggedIn) return updateActions()
        resumeVideos(collection)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { videos ->
                resumeVideo = videos.firstOrNull()
                // resumeVideos maps errors to an empty list, so a failure clears resumeVideo and
                // the label falls back to Watch.
                updateActions()
            }
            .addTo(disposables)
    }

    override fun updateActions() {
        // Skipped until page 1 has been handled, because the choice below depends on
        // firstVideoOrNull and resumeVideo.
        if (!firstPageLoaded) return
        val list = ArrayList<Action>()
        val product = item
        if (product is Tvod) {
            // No answer yet for this TVOD: the actions stay unset and the screen keeps waiting for
            // them.
            val info = accessInfo ?: return
            purchaseButtonText = null
            when {
                info.hasAccess -> addWatchActions(list)
                // A failed access load offers only Reload, then the common actions.
                info.loadError != null -> list.add(action(RELOAD, R.string.tv_action_reload_text))
                else -> {
                    val label = VHXApplication.getString(R.string.tv_action_unlock_text)
                    purchaseButtonText = label
                    list.add(Action(UNLOCK, label))
                    // Example: no access and no load error gives Unlock, then Trailer if there is
                    // one, then My List / More info.
                    addTrailerAction(list)
                }
            }
        } else {
            // An empty list means the first video may be watched, or there is no first video.
            val access = accessActions(firstVideoOrNull)
            if (access.isEmpty()) addWatchActions(list) else {
                list.addAll(access)
                addTrailerAction(list)
            }
        }
        list.addAll(commonActions())
        setActions(list)
    }

    private fun addWatchActions(list: MutableList<Action>) {
        // Resume takes precedence. Example: resumeVideo null and the first video with id 42
        // targets 42 with the Watch label.
        val target = resumeVideo ?: firstVideoOrNull
        startWatchingTargetVideoId = target?.id
        if (target != null) {
            // Both labels use the WATCH id; only the text differs.
            list.add(action(WATCH, if (resumeVideo != null) R.string.general_actions_resume_button else R.string.tv_action_watch_text))
        }
        addTrailerAction(list)
    }

    private fun addTrailerAction(list: MutableList<Action>) {
        // The trailer id comes from the Collection, else from the Tvod, else 0; any id above 0
        // adds the action.
        val trailerId = (item as? Collection)?.getTrailerIdOrZero() ?: (item as? Tvod)?.trailerVideoId ?: 0L
        if (trailerId > 0) list.add(action(TRAILER, R.string.browse_featured_trailer_button))
    }

    /** The videos of [collection] the user started, the last played first. */
    private fun resumeVideos(collection: Collection): Single<List<Video>> = productApiClient.collection(collection.id).resume()
        .map { page -> page.items.sortedByDescending { it.playState?.timestamp ?: 0L } }
        .onErrorReturnItem(emptyList())

    /** The first video of [page]; for seasons, the first video of the first season. */
    private fun firstVideos(page: ItemListPage<Item>): Single<List<Video>> = when (val first = page.items.firstOrNull()) {
        is Collection -> productApiClient.collection(first).items(1, false).first(ItemListPage())
            .map { it.items.filterIsInstance<Video>().take(1) }
            .onErrorReturnItem(emptyList())
        else -> Single.just(page.items.filterIsInstance<Video>().take(1))
    }
}
