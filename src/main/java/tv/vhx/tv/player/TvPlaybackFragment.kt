/*
 * Owns the player for the fragment's view. onViewCreated chains VimeoVideoPlayer, TvPlayerAdapter
 * and TvPlaybackControlGlue, then subscribes to the view model's videoInfoObservable so that each
 * emitted video starts playing. The glue reports transport actions and errors back through the
 * Listener methods. Previous and next use a stack of earlier video ids plus the model's up-next
 * list. onPause saves and stops only once a video has started, and onResume restores only after
 * such a stop. Dialogs for the stream limit answer through the "concurrent_view" fragment result,
 * keyed by action strings. onDestroyView clears every subscription and releases the player.
 */
package tv.vhx.tv.player

import android.app.AlertDialog
import android.media.MediaCodec
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.extension.errorResponse
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.showTvConcurrentViewingDialog
import tv.vhx.tv.showTvManageDevicesDialog
import tv.vhx.util.download.isSubtitlesRelated

/**
 * Plays a video full screen with the leanback transport controls (previous, rewind, play/pause,
 * fast forward, next, captions), then the up-next videos when continuous playback is on. The
 * position is saved when the screen pauses and playback resumes from it. Past the server's
 * stream limit, the too-many-devices dialog offers to sign the other devices out.
 */
class TvPlaybackFragment() : PlaybackSupportFragment(), TvPlaybackControlGlue.Listener, TvPlayerAdapter.InfoProvider {

    /**
     * Absent collection and TVOD ids are stored as 0.
     */
    constructor(videoId: Long, parentCollectionId: Long?, tvodId: Long?, startOver: Boolean = false) : this() {
        arguments = bundleOf(
            VIDEO_ID to videoId,
            COLLECTION_ID to (parentCollectionId ?: 0L),
            TVOD_ID to (tvodId ?: 0L),
            START_OVER to startOver
        )
    }

    /**
     * Non-null while a stream-limit dialog is open. It keeps repeated limit errors from stacking
     * dialogs and lets the manage-devices cancel show it again.
     */
    var concurrentViewingDialog: TvFullScreenDialog? = null
    var playbackControlsGlue: TvPlaybackControlGlue? = null
        private set
    lateinit var model: TvPlaybackViewModel
        private set

    private val disposables = CompositeDisposable()
    /**
     * Stack of earlier videos: next pushes the current id, previous pops the last one.
     */
    private val previousVideoIds = ArrayList<Long>()
    /**
     * Null until startPlayback first runs. onPause saves the position only when this is set.
     */
    private var startedVideoInfo: OttVideoInfo? = null
    private var liveMessage: TextView? = null
    /**
     * Set only when onPause stopped a started video, so onResume restarts nothing on the first
     * resume.
     */
    private var stopped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this, TvPlaybackViewModel.Factory(arguments)).get(TvPlaybackViewModel::class.java)
        // Registered on the child manager, where the stream-limit and manage-devices dialogs are
        // shown, so their results reach onConcurrentViewingResult.
        childFragmentManager.setFragmentResultListener("concurrent_view", this) { _, bundle ->
            onConcurrentViewingResult(bundle.getString("concurrent_action_key"))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = FrameLayout(context)
        // Order of addView is drawing order: video at the bottom, leanback controls above it, and
        // the live message on top.
        root.addView(FrameLayout(context).apply { id = R.id.playback_video_container }, MATCH, MATCH)
        root.addView(super.onCreateView(inflater, root, savedInstanceState), MATCH, MATCH)
        liveMessage = TextView(context).apply {
            setText(R.string.tv_live_not_started_text)
            textSize = 24f
            setTextColor(context.getColor(R.color.white))
            visibility = View.GONE
        }
        root.addView(liveMessage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val videoContainer = view.findViewById<FrameLayout>(R.id.playback_video_container)
        val playerAdapter = TvPlayerAdapter(VimeoVideoPlayer(view.context, videoContainer), this)
        val glue = TvPlaybackControlGlue(videoContainer, this, playerAdapter)
        glue.host = PlaybackSupportFragmentGlueHost(this)
        glue.addPlayerCallback(object : PlaybackGlue.PlayerCallback() {
            override fun onPlayCompleted(glue: PlaybackGlue) {
                // Advances on its own only when continuous playback is on and an up-next video
                // exists.
                if (VHXApplication.preferences.continuousPlayback && hasNextMedia()) onNextMediaAction()
            }
        })
        playbackControlsGlue = glue

        model.videoInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ startPlayback(it) }, { onError(it as? Exception ?: Exception(it)) })
            .addTo(disposables)
        // The first video may have been loaded before this subscription.
        model.currentVideoInfo?.takeIf { startedVideoInfo == null }?.let { startPlayback(it) }
    }

    override fun onResume() {
        super.onResume()
        if (stopped) {
            stopped = false
            // The returned disposable joins disposables, so it is dropped in onDestroyView.
            playbackControlsGlue?.restorePositionAndStartPlayback()?.addTo(disposables)
        }
    }

    override fun onPause() {
        if (startedVideoInfo != null) {
            stopped = true
            playbackControlsGlue?.savePositionAndStopPlayback()?.addTo(disposables)
        }
        super.onPause()
    }

    override fun onDestroyView() {
        // Cleared before release so no pending callback reaches the glue after its player is gone.
        disposables.clear()
        playbackControlsGlue?.let { glue ->
            glue.host = null
            glue.playerAdapter.release()
        }
        playbackControlsGlue = null
        liveMessage = null
        super.onDestroyView()
    }

    fun startPlayback(videoInfo: OttVideoInfo) {
        val glue = playbackControlsGlue ?: return
        startedVideoInfo = videoInfo
        glue.startPlayback(videoInfo, TvPlaybackStartOverBuilder(this)).addTo(disposables)
    }

    //region TvPlaybackControlGlue.Listener

    override fun onPreviousMediaAction() {
        // Going back does not push the current id. For example, watching A then B then C leaves
        // [A, B]; previous from C loads B and leaves [A].
        val previousId = previousVideoIds.removeLastOrNull() ?: return
        model.loadVideo(previousId, model.currentCollectionId)
    }

    override fun onNextMediaAction() {
        val next = model.upNextVideosLiveData.value?.firstOrNull() ?: return
        // The current id is pushed before the next video loads, so previous can return to it.
        previousVideoIds.add(model.currentVideoId)
        model.loadVideo(next.id, next.upNextCollectionId)
    }

    override fun onSubtitlesAction() {
        val glue = playbackControlsGlue ?: return
        val tracks = glue.textTracks.orEmpty()
        val labels = (listOf(getString(R.string.tv_subtitles_off_text)) + tracks.map { it.label }).toTypedArray()
        // Index 0 is the "off" entry, so track indices shift by one. No selected track gives
        // indexOfFirst −1, plus 1 = 0, which preselects off.
        val selected = tracks.indexOfFirst { it.id == glue.playerAdapter.selectedTextTrackId } + 1
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.tv_subtitles_title_text)
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                glue.selectTextTrack(which - 1)
                // which − 1 maps back to a track index, so choosing off passes −1.
                dialog.dismiss()
            }
            .show()
    }

    override fun onShouldShowLiveNotStartedMessage(show: Boolean) {
        liveMessage?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onError(exception: Exception) {
        val videoInfo = model.currentVideoInfo
        // Only an error response with the stream-limit code counts here. Every other error falls
        // to the cases below.
        val limit = exception.errorResponse?.takeIf { it.code == CONCURRENT_STREAM_LIMIT }
        when {
            limit != null -> {
                playbackControlsGlue?.pause()
                if (concurrentViewingDialog == null) {
                    // A missing limit in the details is shown as 0.
                    concurrentViewingDialog = childFragmentManager.showTvConcurrentViewingDialog(limit.details?.limit ?: 0)
                }
            }
            exception.isSubtitlesRelated() -> {
                VHXApplication.showToast(R.string.video_player_load_subtitles_error)
                // −1 turns subtitles off, the same as choosing off.
                playbackControlsGlue?.selectTextTrack(-1)
            }
            // Taken only for the first crypto failure with a loaded video. Once forceSdQuality is
            // true, later ones reach the generic dialog.
            exception.cause is MediaCodec.CryptoException && videoInfo != null && !OttStreamProvider.forceSdQuality -> {
                // Streams are asked for in SD from now on, and the video goes on where it failed.
                OttStreamProvider.forceSdQuality = true
                playbackControlsGlue?.startPlayback(videoInfo, TvPlaybackOnErrorFallbackResumeBuilder(this))?.addTo(disposables)
            }
            else -> TvFullScreenDialog.newInstance(null, R.string.general_errors_generic_check_connection_error)
                .setNegativeButton(R.string.general_cancel_button) { parentFragmentManager.popBackStackAllowingStateLoss() }
                .setPositiveButton(R.string.general_retry_button) {
                    // Reads the video at the time of the click, not at the time of the error.
                    model.currentVideoInfo?.let { info ->
                        playbackControlsGlue?.startPlayback(info, TvPlaybackOnErrorResumeBuilder(this))?.addTo(disposables)
                    }
                }
                .apply { positiveButtonRequestFocus() }
                .show(childFragmentManager)
        }
    }

    //endregion

    override fun hasPreviousMedia(): Boolean = previousVideoIds.isNotEmpty()

    /**
     * Decided by the model's hasUpNext, while previous depends only on the local stack.
     */
    override fun hasNextMedia(): Boolean = model.hasUpNext

    private fun onConcurrentViewingResult(action: String?) {
        when (action) {
            "action_manage_devices" -> childFragmentManager.showTvManageDevicesDialog()
            "action_try_again" -> {
                // Cleared before retrying so a new limit error can open a fresh dialog.
                concurrentViewingDialog = null
                model.currentVideoInfo?.let { startPlayback(it) }
            }
            "action_cancel" -> {
                concurrentViewingDialog = null
                // Leaves the player by popping the parent back stack, the same way the generic
                // error's cancel does.
                parentFragmentManager.popBackStackAllowingStateLoss()
            }
            "manage_devices_cancel" -> concurrentViewingDialog?.show(childFragmentManager)
            "manage_devices_signed_out" -> {
                // A progress dialog stays up while other devices are signed out. Both result
                // handlers receive it along with this fragment.
                val loadingDialog = TvFullScreenDialog.newInstance().showProgress()
                loadingDialog.show(childFragmentManager)
                AccessApiClient.revokeOtherDevicesToken()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = TvPlaybackConnectionErrorHandler(loadingDialog, this), onSuccess = TvPlaybackLogoutHandler(this, loadingDialog))
                    .addTo(disposables)
            }
        }
    }

    companion object {
        private const val VIDEO_ID = "TvPlaybackFragment.videoId"
        private const val COLLECTION_ID = "TvPlaybackFragment.collectionId"
        private const val TVOD_ID = "TvPlaybackFragment.tvodId"
        private const val START_OVER = "TvPlaybackFragment.PlaybackStartOver"
        /**
         * The error code the server returns when the concurrent stream limit is reached.
         */
        private const val CONCURRENT_STREAM_LIMIT = 5100
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
