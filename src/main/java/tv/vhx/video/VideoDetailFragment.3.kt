package tv.vhx.video

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionInflater
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.extension.setPadding
import tv.vhx.util.Device
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.video.playback.VHXFullscreenBehavior
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragment : ModalBaseFragment() {

	private var cancelLoading = false
	private var postponedEnterAnimation = false
	private var ended = false
	private var wasPlaying = false
	private var fixedFullscreenMode = false

	private var autoPlay = false
	private var shouldGoFullscreen = false

	private var constraints: VideoDetailConstraints? = null
	private var cinematicFadeView: View? = null
	private var videoPagerAdapter: VideoPagerAdapter? = null
	private val vhxFullscreenBehavior = VHXFullscreenBehavior(false)

	var video: OttVideo? = null

	private var player: VHXVideoPlayer? = null

	private var initialSystemUiVisibilityFlags: Int? = null

	private val container: ConstraintLayout? by bindView(R.id.video_detail_container)
	private val videoTopBar: VHXVideoActionBar? by bindView(R.id.video_detail_action_bar)
	private val commentBox: CommentBox? by bindView(R.id.comment_box)
	private val videoErrorView: VideoErrorView? by bindView(R.id.video_detail_video_error)
	private val videoDetailLoading: FrameLayout? by bindView(R.id.video_detail_loading)
	private val videoWrapper: FrameLayout? by bindView(R.id.video_detail_video_holder)

	private val metadataCastAndCrew: RecyclerView? by bindView(R.id.metadata_cast_and_crew)

	private val collapsedCloseButton: ImageView? by bindView(R.id.collapsed_close_button)

	private val videoPlayerContainer: ConstraintLayout? by bindView(R.id.video_player_container)
	private val videoThumbnailCollapsed: ImageView? by bindView(R.id.video_thumbnail_collapsed)
	private val collapsedInfoContainer: ConstraintLayout? by bindView(R.id.collapsed_info_container)
	private val outerSeekBar: AppCompatSeekBar? by bindView(R.id.video_detail_outer_seekbar)
	private val tabLayout: TabLayout? by bindView(R.id.video_detail_info_tabs)
	private val viewPager: ViewPager? by bindView(R.id.video_detail_info_view_pager)
	private val metadataParentTitle: TextView? by bindView(R.id.metadata_parent_title)
	private val videoInfoTitle: TextView? by bindView(R.id.metadata_title)
	private val collapsedTitle: TextView? by bindView(R.id.collapsed_title)
	private val videoInfoSubtitle: TextView? by bindView(R.id.metadata_subtitle)
	private val collapsedSubtitle: TextView? by bindView(R.id.collapsed_subtitle)
	private val tagsMetadataTitle: AppCompatTextView? by bindView(R.id.metadata_category_textview)
	private val tagsMetadata: AppCompatTextView? by bindView(R.id.metadata_category_textview_2)
	private val videoExpandableDescription: ExpandableTextView? by bindView(R.id.video_expandable_description)
	private val viewLessTextview: TextView? by bindView(R.id.view_less_button)
	private val metadataContainer: LinearLayout? by bindView(R.id.metadata_container)
	private val videoThumbnail: ImageView? by bindView(R.id.video_thumbnail)
	private val infoScrollview: NestedScrollView? by bindView(R.id.video_detail_info_scrollview)
	private val infoAndTabsBarLayout: AppBarLayout? by bindView(R.id.video_detail_info_tabs_container)
	private val bufferingProgressBar: ProgressBar? by bindView(R.id.video_detail_progress)
	private val playButton: ImageView? by bindView(R.id.video_detail_play_button)
	private val purchaseButtonGroup: FrameLayout? by bindView(R.id.video_detailpurchase_action_group)
	private val purchaseButton: AppCompatTextView? by bindView(R.id.video_detail_purchase_button)

	private val disposables = CompositeDisposable()

	private val vhxVideoPlayerListener = object : VHXVideoPlayer.VHXVideoPlayerListener {
	}

	private val isFullscreen: Boolean
		get() = vhxFullscreenBehavior.isFullscreen()

	/**
	 * Casting gets a longer start timeout, 25 s against 15 s for local playback.
	 */
	private val startPlaybackTimeout: Long
		get() {
			return if (isConnectedToChromecast()) {
				25000L
			} else {
				15000L
			}
		}

	/**
	 * Setting true starts the player before the field is stored, and only when a video is present;
	 * setting false only records the value.
	 */
	private var playWhenReady = false
		set(value) {
			if(value && video != null) {
				startPlayer()
			}

			field = value
		}

	/**
	 * Each read asks the home activity for the cast manager and returns the value currently
	 * stored, so the first read can return null if the callback has not yet filled the field.
	 */
	private var castManager: CastManager? = null
		get() {
			getHomeActivity()?.requestCastManager { manager ->
				this.castManager = manager
			}
			return field
		}

	private val timeoutHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
	private val cinematicFadeViewHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		useModalLayout = Device.type == Device.Type.TABLET

		val args = arguments ?: return

		// Autoplay on open needs both the autoplay flag (defaulting to the user preference) and
		// the fullscreen flag, and is suppressed while casting so playback does not start locally.
		val shouldAutoplay = args.getBoolean(
			"VideoDetail.autoplay", VHXApplication.preferences.autoplay) &&
				args.getBoolean("VideoDetail.fullscreen", false) &&
				!isConnectedToChromecast()

		// The fullscreen argument is overwritten with the combined result, so later reads of
		// "VideoDetail.fullscreen" (the transition choice below and onCreateAnimation) see false
		// whenever autoplay or casting rules it out.
		args.putBoolean("VideoDetail.fullscreen", shouldAutoplay)

		// Fixed fullscreen never uses the modal layout; otherwise, when not opening fullscreen,
		// the enter transition is held back until the shared thumbnail is ready and the flag
		// records that it must be resumed.
		if (args.getBoolean("VideoDetail.FixedFullscreen", false)) {
			useModalLayout = false
		} else if (!args.getBoolean("VideoDetail.fullscreen", false)) {
			postponeEnterTransition()
			postponedEnterAnimation = true
		}
	}

	override fun onResume() {
		super.onResume()

		// Keep the display awake
		activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		cancelLoading = false

		arguments?.let { args ->
			autoPlay = args.getBoolean(
				"VideoDetail.autoplay",
				VHXApplication.preferences.autoplay)

			args.putBoolean("VideoDetail.autoplay", autoPlay)
		}

		val visibleFragment = findCommentDetailFragment()
				?: getHomeActivity()?.findSubscriptionFragment()
		val commentDetailVisible = visibleFragment != null

		val commentDetailFragment = visibleFragment as? CommentDetailFragment
		if(commentDetailFragment != null) {
			val commentVideoId = commentDetailFragment.arguments?.getLong("CommentDetailFragment.CommentVideoId")
			// A comment detail opened for a different video, or with no stored id, no longer
			// matches this screen, so every stacked comment detail is popped, including the named
			// entry itself.
			if(commentVideoId != video?.id) {
				// clear all detail fragments
				childFragmentManager.popBackStack("tv.vhx.comment.CommentDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
			}
		}

		// Playback resumes only when it was playing before the pause, has not ended, the screen is
		// neither collapsed nor dismissed, nothing is casting and no comment or subscription
		// screen sits on top; wasPlaying is reset so the next resume does not replay it.
		if (!isConnectedToChromecast() && !commentDetailVisible) {
			if (wasPlaying && !ended && !isCollapsed() && !isDismissed()){
				player?.play()
				wasPlaying = false
			}
		}

		// Refresh the comments if returning to the fragment.
		videoPagerAdapter?.refreshComments()

		// Force fullscreen on resume if necessary
		if (isFullscreen) {
			player?.enterFullscreen()
		}

		// When the unlocked products change, refresh the comment box.
		AccessApiClient.getUnlockedProductIdsLiveData().observe(viewLifecycleOwner, Observer {
			commentBox?.updateCommentBoxPermissions()
		})
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val rootView = inflate(inflater, R.layout.fragment_video_detail, container)
		rootView?.let {
			val thumbnail = rootView.findViewById<View>(R.id.video_thumbnail)
			val transitionName = arguments?.getString("transition_name")
			thumbnail?.let { vhxThumb ->
				if (!transitionName.isNullOrEmpty()) {
					ViewCompat.setTransitionName(vhxThumb, transitionName)

					sharedElementEnterTransition = TransitionInflater.from(
						context
					)
						.inflateTransition(R.transition.image_scale_transition)
						.excludeTarget(R.id.video_player_container, true)
						.excludeChildren(R.id.video_player_container, true)
					enterTransition = Fade()
						.setStartDelay(50)
						.setDuration(250)
				}
			}

		}
		return rootView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The first non-null system UI flags are kept, and a later null read leaves the stored
		// value in place, so onDestroyView can restore the state that existed before fullscreen.
		initialSystemUiVisibilityFlags =
			activity?.window?.decorView?.systemUiVisibility
				?: initialSystemUiVisibilityFlags

		container?.let {
			constraints = VideoDetailConstraints(
				container = it,
				modalWidth = modalWidth
			)
		}

		// Tablets get side padding and keep any orientation; phones are locked to portrait unless
		// fullscreen is fixed or requested.
		if (Device.type == Device.Type.TABLET) {
			val bezel = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
			infoScrollview?.setPadding(
				top = bezel,
				right = bezel,
				left = bezel)

			viewPager?.setPadding(
				left = bezel,
				right = bezel)
		} else if(!fixedFullscreenMode && !shouldGoFullscreen) {
			activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}

		setupViews()

		arguments?.let { loadVideoInfo(it) }

		// Layout is refreshed after the views are set up and loading has begun, so it reflects the
		// current fullscreen state.
		refreshLayout(isFullscreen)
	}

	override fun onPause() {
		super.onPause()

		// Pause the player if it is playing
		stopPlaybackIfNeeded(true)

		// Send the "up next" list to the Chromecast device.
		if (isConnectedToChromecast()) {
			// The playlist is cleared before the up-next items are added, so the cast device gets
			// only this screen's list and no duplicates from an earlier pause.
			getHomeActivity()?.requestVHXPlayerService { service ->
				service.castPlaylist.clear()
				videoPagerAdapter?.upNextItems?.let { upNextItems ->
					service.castPlaylist.addAll(upNextItems)
				}
			}
		}

		// Allow the display to sleep again
		activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}

	override fun onStop() {
		super.onStop()

		stopPlaybackIfNeeded()
		// Pending timeout callbacks are dropped so none fire after the fragment stops.
		timeoutHandler.removeCallbacksAndMessages(null)
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// remove full screen mode if active
		activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
		// Restores the flags saved in onViewCreated, undoing what fullscreen or the cinematic fade
		// set on the window.
		initialSystemUiVisibilityFlags?.let { flags ->
			activity?.window?.decorView?.systemUiVisibility = flags
		}
	}

	override fun onDestroy() {
		super.onDestroy()

		// The listener is removed in onDestroy, not onDestroyView, because the player reference
		// lives with the fragment rather than its view.
		player?.removeListener(vhxVideoPlayerListener)
		disposables.clear()
	}

	override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
		val args = arguments
		if(args != null) {
			if(enter && (args.getBoolean("VideoDetail.FixedFullscreen", false) || args.getBoolean("VideoDetail.fullscreen", false))) {
				// A black view is added on top and faded in once when entering fullscreen, with
				// fullscreen system UI flags applied first; a second call with the view already
				// present falls through to the default animation.
				if(cinematicFadeView == null) {
					val parent = view as? ViewGroup
					if(parent != null) {
						activity?.window?.decorView?.systemUiVisibility = VHXFullscreenBehavior.getSystemUiFullscreenFlags(activity!!)
						val fadeView = View(parent.context).apply {
							setBackgroundColor(Color.BLACK)
						}
						cinematicFadeView = fadeView
						parent.addView(fadeView)
						return AnimationUtils.loadAnimation(parent.context, R.anim.fade_in)
					}
				}
			}
		}

		// A modal tablet screen uses a slow fade when it leaves; other cases keep the default
		// animation.
		return if (!enter && Device.type == Device.Type.TABLET && useModalLayout) {
			AnimationUtils.loadAnimation(context, R.anim.slow_fade_out)
		} else {
			super.onCreateAnimation(transit, enter, nextAnim)
		}
	}

}
