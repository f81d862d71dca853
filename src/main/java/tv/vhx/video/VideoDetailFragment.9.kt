package tv.vhx.video

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.transition.TransitionManager
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.disposables.Disposable
import java.util.Stack
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.fadeIn
import tv.vhx.extension.removeFromParent
import tv.vhx.permission.PermissionManager
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.TrackInfo
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragment : ModalBaseFragment() {

    // -- Public enums -- //

    enum class AuthorizedAction {
        DOWNLOAD,
        COMMENT,
        MY_LIST
    }

    interface VideoDetailUiStateListener {
        enum class UiState {
            COLLAPSED,
            DISMISSED,
            EXPANDED,
        }

        fun onVideoDetailUiStateChanged(currentState: UiState)
    }

    // -- Privates -- //

    // View
    private lateinit var constraints: VideoDetailConstraints

    // Data
    private var video: OttVideo? = null
    private var currentTrackInfo: TrackInfo? = null

    private var customAccentColor: Int? = null

    private var playbackRequestDisposable: Disposable? = null

    // States
    private var ended: Boolean = false
    private var wasPlaying: Boolean = false

    internal var player: VHXVideoPlayer? = null
    internal var started: Boolean = false
    internal var autoPlay: Boolean = false
    internal var isLoadingVideo: Boolean = false

    private val videoHistoryBackStack: Stack<Pair<Long, Long?>> = Stack() // Stores previous videoId and collectionId

    private fun goToVideo(
        videoId: Long,
        upNextCollectionId: Long?,
        autoPlay: Boolean,
        addToVideoHistoryBackStack: Boolean
    ) {
        if (!isVisible) return

        // -1 is returned when arguments exist but hold no collection id, and that -1 is then
        // pushed and reused like a real id; null only when arguments themselves are null.
        val currentCollectionId = arguments?.getLong("VideoDetail.collectionId", -1L)

        // Remember the video being left so it can be returned to later
        video?.id
            ?.takeIf { addToVideoHistoryBackStack }
            ?.let { id -> videoHistoryBackStack.push(Pair(id, currentCollectionId)) }

        val bundle = Bundle()
        bundle.putLong("VideoDetail.videoId", videoId)
        customAccentColor?.let { bundle.putInt("VideoDetail.color", it) }
        // Autoplay is honoured only while resumed, so a video switched to in the background does
        // not start on its own.
        bundle.putBoolean("VideoDetail.autoplay", autoPlay && isResumed)
        bundle.putBoolean("VideoDetail.fullscreen", isFullscreen())
        (upNextCollectionId ?: currentCollectionId)?.let { bundle.putLong("VideoDetail.collectionId", it) }
        parentTvodId?.let { bundle.putLong("VideoDetail.tvodId", it) }

        // Arguments are replaced only while resumed; otherwise the new bundle is used for loading
        // but not stored on the fragment.
        if (isResumed) {
            arguments = bundle
        }

        loadNewVideo(bundle)
    }

    // -- Public API -- //

    fun loadNewVideo(args: Bundle) {
        val videoId = args.getLong("VideoDetail.videoId", -1L)

        if (!isFullscreen()) {
            // The screen event is sent only when the requested id equals the video already shown;
            // a different id loads first and gets no event here.
            expand(loadingImage = true, sendAnalyticsEvent = video?.id == videoId)
        }

        // A matching non-negative id means this video is already the current track, so only the
        // spinner is cleared and playback state is kept; -1 (missing id) never matches.
        if (videoId >= 0 && videoId == currentTrackInfo?.trackID) {
            video_detail_loading?.visibility = View.INVISIBLE // Hide the loading wheel if showing
            return
        }

        // Pending timeout callbacks are cleared before state is reset so none fires against the
        // video being replaced.
        timeoutHandler.removeCallbacksAndMessages(null)

        this.player?.controls?.setControlsListener(null)
        popCommentDetailFragmentIfNeeded()
        // Every per-video flag is reset before loadVideoInfo so nothing from the previous video
        // leaks into the new one.
        this.video = null
        this.autoPlay = false
        this.started = false
        this.isLoadingVideo = false
        this.wasPlaying = false
        this.ended = false

        playWhenReady = false
        // The previous playback request is disposed so a late result cannot start the old video.
        playbackRequestDisposable?.dispose()

        homeActivity?.requestVHXPlayerService { }

        hideErrorMessage()
        hideVideoWrapper()

        loadVideoInfo(args)
    }

    // -- Private API -- //

    internal fun showMetadataSearch(onSearchMetadata: SearchableMetadata) {
        val fragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
        // An existing search fragment is reused and given the new query instead of adding a second
        // one under the same tag.
        if (fragment is MetadataSearchFragment) {
            collapse { fragment.updateSearch(onSearchMetadata, parentCollectionId, video?.id) }
        } else {
            val parentCollectionId = parentCollectionId
            val currentVideoId = video?.id

            val metadataSearchFragment = MetadataSearchFragment.newInstance(
                onSearchMetadata,
                parentCollectionId,
                currentVideoId
            )

            val transaction = childFragmentManager.beginTransaction()

            transaction.setCustomAnimations(
                R.anim.fade_in_fast,
                0,
                0,
                R.anim.fade_out_fast
            ).add(
                R.id.container_metadata_search,
                metadataSearchFragment,
                "tv.vhx.video.metadata.MetadataSearchFragment"
            )

            transaction.setReorderingAllowed(true)
            transaction.commit()

            // The search starts only after the collapse transition ends.
            collapse { metadataSearchFragment.startSearch() }
        }
    }

    private fun expand(
        loadingImage: Boolean = false,
        sendAnalyticsEvent: Boolean = true,
        endAction: () -> Unit = {}
    ) {
        // Already expanded: no transition runs, but endAction still runs, after the spinner fade
        // when loadingImage is set.
        if (constraints.state == VideoDetailConstraints.State.EXPANDED) {
            if (loadingImage) {
                video_detail_loading?.fadeIn { endAction() }
            } else {
                endAction()
            }
            return
        }

        // Destroy the metadata search if it exists
        val metadataSearchFragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
        (metadataSearchFragment as? MetadataSearchFragment)?.dispose()

        // set pixel/bitmap drawable in animating thumbnail
        if (video_thumbnail_collapsed?.drawable != video_thumbnail?.drawable) {
            video_thumbnail_collapsed?.setImageDrawable(video_thumbnail?.drawable)
        }

        // wasPlaying is set by collapse and dismiss when they pause the player; expand resumes it
        // once and clears the flag.
        val transition = ExpandVideoDetailTransition(isDismissed()) {
            // Video wasn't paused before expand so start video playing automatically
            if (wasPlaying) {
                player?.play()
                wasPlaying = false
            }
            endAction()
        }

        // The delayed transition must begin before applyConstraints so the constraint change is
        // animated.
        container?.let { TransitionManager.beginDelayedTransition(it, transition) }

        constraints.applyConstraints(VideoDetailConstraints.State.EXPANDED, transition)

        if (!loadingImage) {
            video_detail_loading?.visibility = View.INVISIBLE
        }

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.EXPANDED)
        if (sendAnalyticsEvent) {
            AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, parentCollectionId, video?.id, parentTvodId)
        }
    }

    private fun collapse(endAction: () -> Unit = {}) {
        // Already collapsed: endAction runs at once so callers such as showMetadataSearch still
        // get their search update.
        if (constraints.state == VideoDetailConstraints.State.COLLAPSED) {
            endAction()
            return
        }

        // Set pixel/bitmap drawable in animating thumbnail
        if (video_thumbnail_collapsed?.drawable != video_thumbnail?.drawable) {
            video_thumbnail_collapsed?.setImageDrawable(video_thumbnail?.drawable)
        }

        // Playback is paused while collapsed and remembered so expand can resume it.
        player?.let { player ->
            if (player.isPlaying) {
                wasPlaying = true
                player.pause()
            }
        }

        val transition = CollapseVideoDetailTransition {
            video_expandable_description
                ?.takeUnless { it.alwaysExpanded }
                ?.resetDescriptionView()
            endAction()
        }

        container?.let { TransitionManager.beginDelayedTransition(it, transition) }

        constraints.applyConstraints(VideoDetailConstraints.State.COLLAPSED, transition)

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.COLLAPSED)
    }

    private fun dismissPlayerContainer() {
        // Already dismissed: returns early, so wasPlaying is not touched again.
        if (constraints.state == VideoDetailConstraints.State.DISMISSED) {
            return
        }

        this.player?.let { player ->
            if (player.isPlaying) {
                this.wasPlaying = true
                player.pause()
            }
        }

        val transition = DismissVideoDetailTransition()

        container?.let { TransitionManager.beginDelayedTransition(it, transition) }

        constraints.applyConstraints(VideoDetailConstraints.State.DISMISSED, transition)

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
    }

    private fun notifyUiStateChangeToChildFragments(currentState: VideoDetailUiStateListener.UiState) {
        childFragmentManager.fragments.forEach { fragment ->
            if (fragment is VideoDetailUiStateListener) {
                fragment.onVideoDetailUiStateChanged(currentState)
            }
        }
    }

    /**
     * The exit animation is set in the second slot, so the fade-out plays on removal; nothing
     * happens if no fragment has the tag.
     */
    private fun VideoDetailFragment.removeMetadataSearchFragment() {
        val metadataSearchFragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")

        metadataSearchFragment?.let { fragment ->
            childFragmentManager.beginTransaction()
                .setCustomAnimations(
                    0,
                    R.anim.fade_out_fast,
                    0,
                    0,
                )
                .remove(fragment)
                .setReorderingAllowed(true)
                .commit()
        }
    }

    fun closeMetadataSearch() {
        // In the expanded state nothing is done here.
        when {
            isDismissed() -> {
                removeMetadataSearchFragment()
                // From the dismissed state the search is removed and back navigation closes the
                // detail view.
                homeActivity?.onBackPressed()
            }
            isCollapsed() -> {
                // From the collapsed state the search is removed only after the expand transition
                // finishes.
                expand(
                    endAction = {
                        removeMetadataSearchFragment()
                    }
                )
            }
        }
    }

    private fun isDismissed(): Boolean = constraints.state == VideoDetailConstraints.State.DISMISSED

    fun isCollapsed(): Boolean = constraints.state == VideoDetailConstraints.State.COLLAPSED

    // -- Animation methods -- //

    private fun fadeOutAndRemove(view: View) {
        view.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                view.removeFromParent()
            }
            .start()
    }

    private fun OfflineVideo.justReturnSomething(): OfflineVideo {
        return this
    }

    private fun shouldBlockDescriptionTouch(
        alwaysExpanded: Boolean,
        view: View,
        event: MotionEvent
    ): Boolean {
        // Returns true (block) whenever the description is not always expanded; view and event are
        // not read.
        return when (alwaysExpanded) {
            true -> false
            else -> true
        }
    }

    override fun overrideWindowSoftInputMode(): Int {
        // The window is left unchanged when the soft keyboard shows.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

    // -- Companion object -- //

    companion object {
        /**
         * @param videoId the ID of the video to be displayed
         * @param collectionId the ID of the collection that the video is a part of
         * @param onFullscreen whether the video should open in fullscreen, if permitted
         */
        fun newInstance(
            videoId: Long,
            collectionId: Long? = null,
            onFullscreen: Boolean = false,
            tvodId: Long? = null,
            purchaseButtonText: String? = null
        ): VideoDetailFragment {

            return VideoDetailFragment().apply {
                val argBundle = Bundle()

                // Track the requested video before its details are loaded
                currentTrackInfo = TrackInfo(videoId)

                argBundle.putLong("VideoDetail.videoId", videoId)
                // Fullscreen is requested only when both the caller asks and PermissionManager
                // grants it.
                argBundle.putBoolean("VideoDetail.fullscreen", onFullscreen && PermissionManager.hasPermission())
                collectionId?.let { id -> argBundle.putLong("VideoDetail.collectionId", id) }
                // TVOD videos carry the purchase button text and disable the watchlist.
                tvodId?.let {
                    argBundle.putLong("VideoDetail.tvodId", it)
                    argBundle.putString("VideoDetail.purchaseButtonText", purchaseButtonText)
                    argBundle.putBoolean("VideoDetail.noWatchlist", true)
                }

                arguments = argBundle
            }
        }

        /**
         * @param videoId the ID of the video to be displayed
         */
        fun newInstanceForTrailer(videoId: Long): VideoDetailFragment {

            return VideoDetailFragment().apply {
                val argBundle = Bundle()

                argBundle.putLong("VideoDetail.videoId", videoId)
                // The trailer variant sets only the id and fixed fullscreen, with no collection or
                // TVOD arguments.
                argBundle.putBoolean("VideoDetail.FixedFullscreen", true)

                arguments = argBundle
            }
        }
    }
}
