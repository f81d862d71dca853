package tv.vhx.video

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.BuildConfig
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.VHXSession
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.extension.debugLog
import tv.vhx.extension.hideThumb
import tv.vhx.extension.setAppCompatSplitTrack
import tv.vhx.home.HomeActivity
import tv.vhx.purchase.PurchaseFragment
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.util.Branded
import tv.vhx.util.DebouncedOnClickListener
import tv.vhx.util.ToastHelper
import tv.vhx.util.TransitionNames
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragment : ModalBaseFragment() {
    companion object {
        private const val COMMENT_FRAG_TAG = "tv.vhx.comment.CommentDetailFragment"

    }

    private val productApiClient: VimeoOTTApiClient.ProductApiClient = VimeoOTTApiClient.Builder()
        .setHost(Branded.getApiHost())
        .setBasicAuthBase64(BuildConfig.AUTH_BASIC)
        .setResponseCookies(VHXSession.getCookies())
        .build()
        .product()

    private val disposables = CompositeDisposable()

    private var videoPagerAdapter: VideoPagerAdapter? = null

    private var video: OttVideo? = null
    private var customAccentColor: Int? = null

    private var shouldGoFullscreen: Boolean = false
    private var autoPlay: Boolean = false
    private var fixedFullscreenMode: Boolean = false

    private var hideTopControls: Boolean = false

    var player: VHXVideoPlayer? = null

    enum class AuthorizedAction {
        DOWNLOAD,
        COMMENT,
        MY_LIST,
    }

    private fun setupOuterSeekBar() {
        outer_seek_bar?.apply {
            setAppCompatSplitTrack(false)
            hideThumb()

            // A white progress colour would be invisible on a light track, so both tints switch to
            // gray in that case.
            if (Branded.progressBarColor == Color.WHITE) {
                // If color is WHITE, set it to a neutral gray
                thumb.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
                thumbTintList = ColorStateList.valueOf(Color.GRAY)
                progressTintList = ColorStateList.valueOf(Color.GRAY)
            }
        }
    }

    private fun getParentCollectionId(): Long? {
        // A missing argument reads as -1 and any non-positive id becomes null, so callers never
        // see 0 or -1 as a real collection.
        return arguments?.getLong("VideoDetail.collectionId", -1)?.takeIf { it > 0 }
    }

    private fun getParentTvodId(): Long? {
        return arguments?.getLong("VideoDetail.tvodId", -1)?.takeIf { it > 0 }
    }

    private fun setupPurchaseButton(): Unit? {
        // Setup happens only when the last known TVOD access is for this screen's parent TVOD;
        // otherwise nothing changes and the result is null.
        return AccessApiClient.lastTvodAccessLiveData.value
            ?.takeIf { it.productId == getParentTvodId() }
            ?.let { tvodAccessInfo ->
                purchase_button_group?.visibility = View.VISIBLE.takeIf { tvodAccessInfo.availableToPurchase } ?: View.GONE
                purchase_button?.text = tvodAccessInfo.label

                // The one-second debounce keeps a quick double tap from launching the purchase
                // flow twice.
                purchase_button?.setOnClickListener(object: DebouncedOnClickListener(TimeUnit.SECONDS.toMillis(1)) {
                    override fun onDebouncedClick(v: View) {
                        (activity as? HomeActivity)
                            ?.runWhenPlaybackServiceIsNotNull { service ->
                                service.pausePlayer()

                                // The player is paused before this check, so it stays paused even
                                // if no video is loaded and the purchase is not launched.
                                val currentVideo = video ?: return@runWhenPlaybackServiceIsNotNull
                                val info = PurchaseFragment.Companion.Info.Builder()
                                    .coordinatorName(TransitionNames.VIDEO_LAYOUT)
                                    .backgroundImage(currentVideo.images.landscape)
                                    .overlayColor(Color.BLACK)
                                    .build()
                                launchPurchase(currentVideo.id, getParentTvodId(), info)
                            }
                    }
                })
            }
    }

    private fun setupCommentBox() = video?.let { currentVideo ->
        comment_box?.configureForVideo(
            currentVideo,
            getParentCollectionId(),
            getParentTvodId()
        ) { action ->
            when (action) {
                is CommentBox.Action.Forbidden -> homeActivity?.launchSubscriptionGateIfNeeded(LaunchAnimation.SLIDE)
                is CommentBox.Action.RequestPermission -> dispatchAuthorizedAction(AuthorizedAction.COMMENT)
                is CommentBox.Action.CommentPosted -> videoPagerAdapter?.refreshComments()
            }
        }
    }

    private fun findCommentDetailFragment(): CommentDetailFragment? {
        return childFragmentManager
            .findFragmentByTag(COMMENT_FRAG_TAG)
            ?.let { it as? CommentDetailFragment }
    }

    private fun presentCommentDetailForComment(comment: Comment) = video?.let { currentVideo ->
        childFragmentManager
            .beginTransaction()
            .apply {
                val fragment = CommentDetailFragment.newInstance(
                    currentVideo.id,
                    comment,
                    getParentCollectionId(),
                    getParentTvodId()
                ) { action ->
                    when (action) {
                        CommentDetailFragment.Action.REQUEST_PERMISSION -> dispatchAuthorizedAction(AuthorizedAction.COMMENT)
                        CommentDetailFragment.Action.DISMISS -> videoPagerAdapter?.refreshComments()
                        else -> Unit
                    }
                }
                setReorderingAllowed(true)
                setCustomAnimations(
                    R.anim.push_up_in,
                    0,
                    0,
                    R.anim.push_down_out
                )
                add(
                    R.id.video_info_container,
                    fragment,
                    COMMENT_FRAG_TAG
                )
                // Using the same tag for the back stack entry lets
                // popCommentDetailFragmentIfNeeded pop it by name, inclusively.
                addToBackStack(COMMENT_FRAG_TAG)
            }
            .commitAllowingStateLoss()
    }

    /**
     * popBackStackImmediate throws IllegalStateException once state has been saved; the catch
     * turns that into a false result so callers treat it as "nothing popped" instead of crashing.
     */
    private fun popCommentDetailFragmentIfNeeded() = try {
        childFragmentManager.popBackStackImmediate(COMMENT_FRAG_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    } catch (exception: IllegalStateException) {
        debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState() has being called")
        exception.printStackTrace()
        false
    }

    private fun loadUpNextAndSetupPager(onFinished: () -> Unit = {}) {
        // Every path below calls onFinished exactly once, including on a failed fetch, where the
        // pager is built with an empty up-next list.
        video?.let { currentVideo ->
            // If the video is playing on Chromecast, the list of videos was already fetched
            // from the remote player. We don't really need to fetch it from the server again.
            if (isVideoPlayingOnChromecast(currentVideo.id)) {
                homeActivity
                    ?.requestVHXPlayerService { service ->
                        setupVideoPager(currentVideo, service.castPlaylist.toList())
                        onFinished()
                    }

                // Returning here skips the server fetch; onFinished then runs only if the player
                // service becomes available.
                return
            }

            // Decide where the "Up Next" videos should come from
            val tvodId = getParentTvodId()
            // Unlike getParentCollectionId(), this keeps -1 when the argument is absent and null
            // only when there are no arguments, so upNextVideos receives the raw value rather than
            // a filtered id.
            val collectionId = arguments?.getLong("VideoDetail.collectionId", -1)
            val upNextVideos = productApiClient.video(currentVideo.id)
                .upNextVideos(collectionId, tvodId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            upNextVideos
                .subscribeBy(
                    onError = {
                        setupVideoPager(currentVideo, emptyList())
                        onFinished()
                    },
                    onSuccess = { upNextList ->
                        setupVideoPager(currentVideo, upNextList)
                        onFinished()
                    },
                )
                .addTo(disposables)
        }
    }

    private fun setupVideoPager(video: OttVideo, upNextItems: List<Video>) {
        // A previous adapter left its tab listener on tab_layout; clearing first keeps tab
        // selections from reaching both the old and new adapter.
        if (videoPagerAdapter != null) {
            tab_layout?.clearOnTabSelectedListeners()
        }
        videoPagerAdapter = VideoPagerAdapter(
            video,
            upNextItems,
            comment_box,
            video_detail_loading
        ).apply {
            setOnUpNextItemActionCallback { itemAction ->
                when {
                    // Selections are ignored until the postponed enter transition has started, so
                    // an early tap cannot start a second navigation mid-transition.
                    itemAction is VHXListItemHolder.ItemAction.Selected && hasStartedPostponedTransition -> {
                        (itemAction.item as? Video)?.let { nextVideo ->
                            val videoId = nextVideo.id
                            val upNextCollectionId = nextVideo.upNextCollectionId
                            goToVideo(videoId, upNextCollectionId, autoPlay, true)
                        }
                    }
                }
            }
            setOnCommentSelectedListener { comment ->
                presentCommentDetailForComment(comment)
            }
            view_pager?.adapter = this
        }.also { adapter ->
            setDescriptionViewAlwaysExpanded(!adapter.hasTabs)

            (tab_layout?.takeIf { adapter.hasTabs })?.apply {
                // Passing false keeps setupWithViewPager from rebuilding tabs on adapter changes;
                // tab selection is forwarded through the listener added below.
                setupWithViewPager(view_pager, false)
                customAccentColor?.let(this::setSelectedTabIndicatorColor)
                addOnTabSelectedListener(object: TabLayout.ViewPagerOnTabSelectedListener(view_pager) {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        videoPagerAdapter?.onTabSelected(tab.position)
                    }
                })
            }
        }

        // The next-media control is enabled only when there is at least one up-next item, so an
        // empty or failed fetch disables it.
        player?.controls?.setHasNextMedia(upNextItems.isNotEmpty())
    }

    private fun loadVideoInfo(args: Bundle) {
        fixedFullscreenMode = args.getBoolean("VideoDetail.FixedFullscreen", false)
        // This reads the FixedFullscreen flag, not a separate key, so top controls are hidden
        // exactly when fixed fullscreen mode is on.
        hideTopControls = args.getBoolean("VideoDetail.FixedFullscreen")
        // -1 marks "no colour"; any negative value, including an opaque ARGB colour whose alpha
        // byte sets the sign bit, is also treated as absent.
        customAccentColor = args.getInt("VideoDetail.color", -1).takeIf { it >= 0 }
        shouldGoFullscreen = args.getBoolean("VideoDetail.fullscreen", false)

        // An absent or non-positive id is treated as invalid: the user sees an error toast and the
        // screen is closed instead of loading.
        val videoId = args.getLong("VideoDetail.videoId", 0).takeIf { it > 0 }
        if (videoId != null) {
            loadVideo(videoId, args)
        } else {
            ToastHelper.showToast(context, R.string.general_content_load_title_error)
            activity?.onBackPressed()
        }
    }
}
