package tv.vhx.video

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Stack
import kotlin.Pair
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.comment.CommentBox
import tv.vhx.extension.LazyBinder
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.video.playback.TrackInfo
import tv.vhx.video.playback.VHXFullscreenBehavior
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragment : ModalBaseFragment() {

    enum class AuthorizedAction {
        DOWNLOAD,
        COMMENT,
        MY_LIST,
    }

    companion object {

        /**
         * Upper bound, in milliseconds, on starting playback on a cast device: 25 * 1000 = 25,000
         * ms, ten seconds longer than the local limit.
         */
        private const val START_CAST_PLAYBACK_TIMEOUT = 25 * 1000L
        /**
         * Upper bound, in milliseconds, on starting local playback: 15 * 1000 = 15,000 ms.
         */
        private const val START_LOCAL_PLAYBACK_TIMEOUT = 15 * 1000L

        const val TAG = "tv.vhx.video.VideoDetailFragment"
        const val VIDEO_ID_EXTRA = "VideoDetail.videoId"
        const val TVOD_ID_EXTRA = "VideoDetail.tvodId"
        const val COLOR_EXTRA = "VideoDetail.color"
        const val FULLSCREEN_EXTRA = "VideoDetail.fullscreen"
        const val PURCHASE_BUTTON_TEXT_EXTRA = "VideoDetail.purchaseButtonText"
        const val COLLECTION_ID_EXTRA = "VideoDetail.collectionId"
        const val NO_SHARE_EXTRA = "VideoDetail.hideShare"
        const val NO_WATCHLIST_EXTRA = "VideoDetail.noWatchlist"
        const val AUTOPLAY_EXTRA = "VideoDetail.autoplay"
        const val FIXED_FULLSCREEN_EXTRA = "VideoDetail.FixedFullscreen"
        private const val FADE_DURATION = 200L
        private const val ANIMATION_DURATION = 200L
    }

    private var customAccentColor: Int? = null
    private var shouldGoFullscreen = false
    private var hideTopControls = false
    private var autoPlay = false
    private var fixedFullscreenMode = false

    /**
     * A single behavior instance is kept for the fragment's lifetime, so every fullscreen tap
     * toggles the same state rather than a fresh one.
     */
    private val vhxFullscreenBehavior = VHXFullscreenBehavior(false)

    private var postponedEnterAnimation = false
    private var initialSystemUiVisibilityFlags: Int? = null

    /**
     * Each entry is a pair of two Long values; being a Stack, the most recently pushed pair is
     * read back first.
     */
    private val videoHistoryBackStack = Stack<Pair<Long, Long>>()

    private var cancelLoading = false
    private var castManager: CastManager? = null
    private lateinit var cinematicFadeView: View
    private var closeNoHistory = false
    private var concurrentViewingDialog: DialogFragment? = null
    private var constraints: VideoDetailConstraints? = null
    private var ended = false
    private var initialTime = 0L
    private var isLoadingVideo = false
    private var lastAuthorizedAction: AuthorizedAction? = null
    private var playWhenReady = false
    private var playbackRequestDisposable: Disposable? = null
    private var player: VHXVideoPlayer? = null
    private var shouldGoToNextVideo = false
    private var started = false
    private var video: OttVideo? = null
    private var videoPagerAdapter: VideoPagerAdapter? = null
    private var wasPlaying = false
    private var wasPlayingAd = false
    private var currentTrackInfo: TrackInfo? = null
    private val disposables = CompositeDisposable()
    private val productApiClient = VimeoOTTApiClient.ProductApiClient()

    /**
     * These views are bound lazily by id, so each one resolves only on first access; touching one
     * before the layout exists has nothing to bind to.
     */
    private val container: ConstraintLayout by LazyBinder(R.id.container)
    private val video_top_bar: VHXVideoActionBar by LazyBinder(R.id.video_top_bar)
    private val comment_box: CommentBox by LazyBinder(R.id.comment_box)
    private val video_error_view: VideoErrorView by LazyBinder(R.id.video_error_view)
    private val video_detail_loading: FrameLayout by LazyBinder(R.id.video_detail_loading)
    private val video_wrapper: FrameLayout by LazyBinder(R.id.video_wrapper)
    private val metadata_cast_and_crew: RecyclerView by LazyBinder(R.id.metadata_cast_and_crew)
    private val collapsed_close_button: ImageView by LazyBinder(R.id.collapsed_close_button)
    private val video_player_container: ConstraintLayout by LazyBinder(R.id.video_player_container)
    private val video_thumbnail_collapsed: ImageView by LazyBinder(R.id.video_thumbnail_collapsed)
    private val collapsed_info_container: ConstraintLayout by LazyBinder(R.id.collapsed_info_container)
    private val outer_seek_bar: AppCompatSeekBar by LazyBinder(R.id.outer_seek_bar)
    private val tab_layout: TabLayout by LazyBinder(R.id.tab_layout)
    private val view_pager: ViewPager by LazyBinder(R.id.view_pager)
    private val metadata_parent_title: TextView by LazyBinder(R.id.metadata_parent_title)
    private val video_info_title: TextView by LazyBinder(R.id.video_info_title)
    private val collapsed_title: TextView by LazyBinder(R.id.collapsed_title)
    private val video_info_subtitle: TextView by LazyBinder(R.id.video_info_subtitle)
    private val collapsed_subtitle: TextView by LazyBinder(R.id.collapsed_subtitle)
    private val tags_metadata_title: AppCompatTextView by LazyBinder(R.id.tags_metadata_title)
    private val tags_metadata: AppCompatTextView by LazyBinder(R.id.tags_metadata)
    private val video_expandable_description: ExpandableTextView by LazyBinder(R.id.video_expandable_description)
    private val view_less_textview: TextView by LazyBinder(R.id.view_less_textview)
    private val metadata_container: LinearLayout by LazyBinder(R.id.metadata_container)
    private val video_thumbnail: ImageView by LazyBinder(R.id.video_thumbnail)
    private val info_scrollview: NestedScrollView by LazyBinder(R.id.info_scrollview)
    private val info_and_tabs_bar_layout: AppBarLayout by LazyBinder(R.id.info_and_tabs_bar_layout)
    private val buffering_progress_bar: ProgressBar by LazyBinder(R.id.buffering_progress_bar)
    private val play_button: ImageView by LazyBinder(R.id.play_button)
    private val purchase_button_group: FrameLayout by LazyBinder(R.id.purchase_button_group)
    private val purchase_button: AppCompatTextView by LazyBinder(R.id.purchase_button)

    /**
     * Player callbacks touch lazily bound views, so they must only arrive while the fragment's
     * view is present.
     */
    private val vhxVideoPlayerListener = object : VHXVideoPlayerListener() {

        // Shows the detail container and hides the player container together, so the two panes are
        // never both visible after this callback.
        override fun onInfoButtonTapped() {
            container.visibility = View.VISIBLE
            video_player_container.visibility = View.GONE
            showVideoInformation()
            player?.mediaController?.hide()
            player?.showTopControls(true)
        }

        // Keeps the cast manager the player reports, replacing any earlier one; it stays null
        // until this callback runs.
        override fun onCastManagerAvailable(castManager: CastManager) {
            this@VideoDetailFragment.castManager = castManager
        }

        override fun onFullscreenTapped() {
            // Layout changes for fullscreen go through the shared behavior, passing the custom
            // accent color, which may be null.
            vhxFullscreenBehavior.updateLayoutParams(parentView, video_player_container, customAccentColor)
        }

        override fun onCloseTapped() {
            closeFragment()
        }

        // A player reset is handled the same way as the video ending.
        override fun onPlayerReset() {
            endVideo()
        }
    }

    /**
     * Every control callback here is an empty override, so subtitle, speed, quality, seek-to-live
     * and next-video taps cause no action in this fragment.
     */
    private val vimeoPlayerControlsListener: VimeoPlayerControls.VimeoPlayerControlsListener =
        object : VimeoPlayerControls.VimeoPlayerControlsListener {

            override fun onSelectSubtitles() {}

            override fun selectPlaybackSpeed() {}

            override fun onQualitiesTapped() {}

            override fun onSeekToLive() {}

            override fun onNextVideoTapped() {}
        }

    /**
     * Created on first use with the no-argument constructor, which binds the handler to the looper
     * of the thread that first touches it.
     */
    private val timeoutHandler: Handler by lazy { Handler() }
    /**
     * Separate from the disposables field above; the two containers are cleared independently of
     * each other.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Kept apart from the timeout handler, so clearing one handler's pending work leaves the
     * other's queued work in place.
     */
    private val cinematicFadeViewHandler: Handler by lazy { Handler() }
}
