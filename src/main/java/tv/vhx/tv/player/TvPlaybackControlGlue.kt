/*
 * Connects a leanback playback transport control row to a TvPlayerAdapter, turning adapter
 * callbacks into updates of progress, seek controls, skip actions and the subtitles action, and
 * passing navigation, subtitle and error events to a Listener. Action enablement is kept only as
 * icon alpha, so every place that changes playback state (prepare, progress ticks, ad start and
 * end) recomputes which actions respond. Seeking is allowed only for non-live content with a known
 * duration. It also saves the position in seconds when playback stops and starts again from that
 * position, reading the remote play state when the user is logged in.
 */
package tv.vhx.tv.player

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow.ClosedCaptioningAction
import androidx.leanback.widget.PlaybackControlsRow.FastForwardAction
import androidx.leanback.widget.PlaybackControlsRow.RewindAction
import androidx.leanback.widget.PlaybackControlsRow.SkipNextAction
import androidx.leanback.widget.PlaybackControlsRow.SkipPreviousAction
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.extension.debugLog
import tv.vhx.util.Branded
import tv.vhx.util.download.manager.productApiClient

class TvPlaybackControlGlue(playerContainer: FrameLayout, val listener: Listener, playerAdapter: TvPlayerAdapter)
    : PlaybackTransportControlGlue<TvPlayerAdapter>(playerContainer.context, playerAdapter)
{
    companion object
    {
        // Ten seconds, in milliseconds. Pressing previous on non-live content at 12,000 ms
        // restarts the video at 0; at 8,000 ms it goes to the previous media instead.
        private const val MINIMUM_TIME_TO_SKIP_TO_PREVIOUS = 10_000L
    }

    /**
     * Exposes the constructor's adapter under its concrete type, so callers and this class can use
     * TvPlayerAdapter members such as playbackInfo, textTracks and infoProvider.
     */
    val playerAdapter: TvPlayerAdapter = playerAdapter

    /**
     * Receives the events that this class does not handle itself: moving between media, opening
     * subtitle choices, the live-not-started message and adapter errors.
     */
    interface Listener
    {
        fun onPreviousMediaAction()
        fun onNextMediaAction()

        fun onSubtitlesAction()

        fun onShouldShowLiveNotStartedMessage(show: Boolean)

        fun onError(exception: Exception)
    }

    //region Actions

    private val primaryActionsAdapter: ArrayObjectAdapter?
        get() = controlsRow?.primaryActionsAdapter as? ArrayObjectAdapter

    private val secondaryActionsAdapter: ArrayObjectAdapter?
        get() = controlsRow?.secondaryActionsAdapter as? ArrayObjectAdapter

    /**
     * The four skip and seek actions are created once and compared by identity in onActionClicked,
     * so the same instances must be the ones added to the primary row.
     */
    private val skipPreviousAction = SkipPreviousAction(context)
    private val rewindAction = RewindAction(context)
    private val fastForwardAction = FastForwardAction(context)
    private val skipNextAction = SkipNextAction(context)

    /**
     * Registering KEYCODE_CAPTIONS lets the remote's captions key resolve to this action through
     * getActionForKeyCode in onKey.
     */
    private val subtitlesAction = ClosedCaptioningAction(context, Branded.focusColor).apply { addKeyCode(KeyEvent.KEYCODE_CAPTIONS) }

    //endregion

    val playbackInfo: PlaybackInfo?
        get() = playerAdapter.playbackInfo

    val textTracks: List<TextTrack>?
        get() = playerAdapter.textTracks

    fun isDisplayingAd() = playerAdapter.isDisplayingAd()

    //region Lifecycle methods

    private var restartPositionInSecs: Long? = null
    /**
     * Pairs with restartPositionInSecs, so a saved position is reused only when the video about to
     * start has this id.
     */
    private var restartVideoId: Long? = null
    /**
     * Set each time startPlayback's subscriber runs; savePositionAndStopPlayback and
     * restorePositionAndStartPlayback both do nothing useful until it is set.
     */
    private var currentVideoInfo: OttVideoInfo? = null

    /**
     * Set as the adapter's callback in init, so every adapter event reaches the glue through this
     * object.
     */
    private val adapterCallback = object : TvPlayerAdapter.Callback()
    {
        override fun onPlayStateChanged(adapter: PlayerAdapter)
        {
            this@TvPlaybackControlGlue.onPlayStateChanged()
        }

        override fun onCurrentPositionChanged(adapter: PlayerAdapter)
        {
            this@TvPlaybackControlGlue.onUpdateProgress()
        }

        override fun onBufferedPositionChanged(adapter: PlayerAdapter)
        {
            this@TvPlaybackControlGlue.onUpdateBufferedProgress()
        }

        override fun onDurationChanged(adapter: PlayerAdapter)
        {
            this@TvPlaybackControlGlue.onUpdateDuration()
        }

        override fun onPlayCompleted(adapter: PlayerAdapter)
        {
            this@TvPlaybackControlGlue.onPlayCompleted()
        }

        override fun onPreparedStateChanged(adapter: PlayerAdapter)
        {
            this@TvPlaybackControlGlue.onPreparedStateChanged()
        }

        override fun onBufferingStateChanged(adapter: PlayerAdapter, start: Boolean)
        {
            host?.playerCallback?.onBufferingStateChanged(start)
        }

        override fun onMetadataChanged(adapter: PlayerAdapter)
        {
            this@TvPlaybackControlGlue.onMetadataChanged()
        }

        // During an ad, seeking and all four skip and seek actions are turned off.
        // onUpdateProgress skips its work while an ad plays, so nothing turns them back on until
        // onAdFinished.
        override fun onAdStarted(playerAdapter: TvPlayerAdapter)
        {
            setSeekProvider(null)
            setSeekEnabled(false)

            listOf(skipPreviousAction, rewindAction, fastForwardAction, skipNextAction).forEach { action -> setEnabled(action, false) }
        }

        override fun onAdFinished(playerAdapter: TvPlayerAdapter)
        {
            // Seeking comes back as the last prepare set it: never on live or before the duration
            // is known. Skip actions follow the info provider again, and previous is not given the
            // past-start rule here.
            isSeekEnabled = playbackInfo?.isLive == false && playerAdapter.duration > 0
            setSeekProvider(if (isSeekEnabled) currentSeekProvider else null)
            listOf(rewindAction, fastForwardAction).forEach { action -> setEnabled(action, isSeekEnabled) }
            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())
        }

        override fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter)
        {
            // Nothing happens when the controls row has no secondary adapter. With no text tracks
            // the row is emptied, so isEnabled then reports the subtitles action as not enabled.
            secondaryActionsAdapter?.let { actionsAdapter ->
                val textTracks = playerAdapter.textTracks
                if (textTracks.isNullOrEmpty())
                {
                    actionsAdapter.clear()
                }
                else
                {
                    // The first closed-caption track is the default handed to preferences, which
                    // may return a saved choice for this video instead; a null id means subtitles
                    // off.
                    val initialTextTrack = textTracks.find { track -> track.isClosedCaption }
                    val initialTextTrackId = playerAdapter.playbackInfo?.run {
                        VHXApplication.preferences.getTextTrackId(videoId, this.textTracks, initialTextTrack)
                    }
                    playerAdapter.selectedTextTrackId = initialTextTrackId
                    // Index 0 shows the captions-off state and 1 the on state; selectTextTrack
                    // uses the same mapping.
                    subtitlesAction.index = if (initialTextTrackId == null) 0 else 1

                    // Clearing first keeps the subtitles action as the only secondary action, even
                    // when tracks are reported again.
                    actionsAdapter.clear()
                    actionsAdapter.add(subtitlesAction)
                    actionsAdapter.notifyItemRangeChanged(0, 1)
                }
            }
        }

        override fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean)
        {
            listener.onShouldShowLiveNotStartedMessage(show)
        }

        override fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter)
        {
            // Uses the icon-alpha enablement, so the press is ignored during ads or before
            // prepare, when the action is dimmed.
            if (isEnabled(skipPreviousAction))
            {
                val shouldSkip = currentPosition >= MINIMUM_TIME_TO_SKIP_TO_PREVIOUS && playbackInfo?.isLive == false

                if (shouldSkip) seekTo(0)
                else listener.onPreviousMediaAction()
            }
        }

        override fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter)
        {
            if (isEnabled(skipNextAction)) listener.onNextMediaAction()
        }

        override fun onError(exception: Exception)
        {
            listener.onError(exception)
        }
    }

    init
    {
        playerAdapter.callback = adapterCallback
    }

    //endregion

    //region Playback Glue

    override fun onUpdateProgress()
    {
        // While an ad is displayed, both progress and action state stay frozen as onAdStarted left
        // them.
        if (!playerAdapter.isDisplayingAd())
        {
            super.onUpdateProgress()
            // Strictly greater than the threshold here, while the press handler uses at least. At
            // exactly 10,000 ms previous stays enabled only if there is previous media, but a
            // press would restart the video.
            val pastStart = currentPosition > MINIMUM_TIME_TO_SKIP_TO_PREVIOUS && playbackInfo?.isLive == false
            setEnabled(skipPreviousAction, pastStart || playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())

            // Refresh the seek controls once the duration becomes available.
            if (!isSeekEnabled && playerAdapter.duration > 0) onPreparedStateChanged()
        }
    }

    /**
     * Rebuilds the seek state from scratch on every prepared change; unprepared means every action
     * and seeking are off.
     */
    override fun onPreparedStateChanged()
    {
        super.onPreparedStateChanged()

        if (playerAdapter.isPrepared)
        {
            // Live never gets seek enabled
            isSeekEnabled = playbackInfo?.isLive == false && playerAdapter.duration > 0

            if (isSeekEnabled)
            {
                // A new provider is built from the current duration each time, and onAdFinished
                // reuses this instance.
                currentSeekProvider = TvPlaybackSeekProvider(playerAdapter.duration)
                setSeekProvider(currentSeekProvider)
            }
            else
            {
                setSeekProvider(null)
            }

            setEnabled(rewindAction, isSeekEnabled)
            setEnabled(fastForwardAction, isSeekEnabled)
            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())
        }
        else
        {
            isSeekEnabled = false
            setSeekProvider(null)
            setEnabled(skipPreviousAction, false)
            setEnabled(rewindAction, false)
            setEnabled(fastForwardAction, false)
            setEnabled(skipNextAction, false)
        }
    }

    private var currentSeekProvider: TvPlaybackSeekProvider? = null

    override fun getTitle(): CharSequence? = playerAdapter.playbackInfo?.videoTitle

    override fun getSubtitle(): CharSequence? = playerAdapter.playbackInfo?.videoDescription

    /**
     * The row presenter centres the default focus and hides timing views for live content.
     */
    override fun onCreateRowPresenter(): PlaybackRowPresenter = CenteredFocusPlaybackTransportRowPresenter()

    @SuppressLint("SoonBlockedPrivateApi")
    inner class CenteredFocusPlaybackTransportRowPresenter : PlaybackTransportRowPresenter()
    {
        // A reflection failure is only logged; the presenter then keeps leanback's default focus.
        init
        {
            try
            {
                // The control bar presenter and its focus setter are not public, so they are reached through reflection
                val superClass = javaClass.superclass

                // javaClass.superclass is PlaybackTransportRowPresenter, since this inner class
                // extends it directly; the field value read from it is the object on which the
                // focus setter is invoked.
                superClass?.getDeclaredField("mPlaybackControlsPresenter")?.run {
                    isAccessible = true
                    val presenterClass = Class.forName("androidx.leanback.widget.ControlBarPresenter")
                    val defaultFocusToMiddleMethod = presenterClass.getDeclaredMethod("setDefaultFocusToMiddle", Boolean::class.java)
                    defaultFocusToMiddleMethod.isAccessible = true
                    defaultFocusToMiddleMethod.invoke(get(this@CenteredFocusPlaybackTransportRowPresenter), true)
                }
            }
            catch (exception: Exception) { debugLog(this, "Unable to center focus", exception) }

            // Shows the glue's title and subtitle above the controls
            setDescriptionPresenter(object : AbstractDetailsDescriptionPresenter()
            {
                override fun onBindDescription(vh: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any)
                {
                    vh.title.text = this@TvPlaybackControlGlue.title
                    vh.subtitle.text = this@TvPlaybackControlGlue.subtitle
                }
            })
        }

        override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any)
        {
            super.onBindRowViewHolder(vh, item)

            // Live content has no meaningful position or duration, so the progress bar and all
            // time labels are hidden. They are made visible again when a non-live item binds to a
            // reused view.
            if (playbackInfo?.isLive == true)
            {
                vh.view.findViewById<View?>(R.id.playback_progress)?.run { visibility = View.GONE  }
                vh.view.findViewById<View?>(R.id.current_time)?.run { visibility = View.GONE  }
                vh.view.findViewById<View?>(R.id.total_time)?.run { visibility = View.GONE  }
                vh.view.findViewById<View?>(R.id.separate_time)?.run { visibility = View.GONE  }
            }
            else
            {
                vh.view.findViewById<View?>(R.id.playback_progress)?.run { visibility = View.VISIBLE  }
                vh.view.findViewById<View?>(R.id.current_time)?.run { visibility = View.VISIBLE  }
                vh.view.findViewById<View?>(R.id.total_time)?.run { visibility = View.VISIBLE  }
                vh.view.findViewById<View?>(R.id.separate_time)?.run { visibility = View.VISIBLE  }
            }
            // Sends key events from the row to this glue's onKey; onUnbindRowViewHolder clears the
            // listener.
            vh.setOnKeyListener(this@TvPlaybackControlGlue)
        }

        override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder)
        {
            super.onUnbindRowViewHolder(vh)
            vh.setOnKeyListener(null)
        }
    }

    /**
     * Order on screen: skip previous, rewind, then whatever the base class adds, then fast forward
     * and skip next.
     */
    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter?)
    {
        primaryActionsAdapter?.run {
            add(skipPreviousAction)
            add(rewindAction)
            super.onCreatePrimaryActions(primaryActionsAdapter)
            add(fastForwardAction)
            add(skipNextAction)
        }
    }

    override fun onDetachedFromHost()
    {
        super.onDetachedFromHost()
        // Removes every callback registered on the glue when it leaves its host.
        playerCallbacks.forEach {removePlayerCallback(it) }
    }

    override fun onActionClicked(action: Action)
    {
        // Rewind and fast forward go through the local guards below, which do nothing when seeking
        // is disabled.
        when (action)
        {
            rewindAction -> rewind()
            fastForwardAction -> fastForward()
            subtitlesAction -> listener.onSubtitlesAction()
            else -> super.onActionClicked(action)
        }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean
    {
        // Any key mapped to an action in the row is consumed for both down and up events, but only
        // the down event triggers the action; other keys fall through to the base class.
        return controlsRow?.getActionForKeyCode(keyCode)?.let { action ->
            if (event?.action == KeyEvent.ACTION_DOWN) onActionClicked(action)
            true
        } ?: super.onKey(v, keyCode, event)
    }

    private fun setEnabled(action: Action, enabled: Boolean)
    {
        // Only the icon alpha changes (255 enabled, 80 dimmed); the action stays clickable, so
        // handlers must check isEnabled or isSeekEnabled themselves.
        if (isEnabled(action) != enabled)
        {
            action.icon = action.icon.apply { alpha = if (enabled) 255 else 80 }
        }
    }

    private fun isEnabled(action: Action): Boolean
    {
        // Requires full alpha and presence in either actions adapter; an action not added to any
        // row counts as disabled regardless of alpha.
        return action.icon.alpha == 255 && ((primaryActionsAdapter?.indexOf(action) ?: -1) >= 0 || (secondaryActionsAdapter?.indexOf(action) ?: -1) >= 0)
    }

    fun rewind()
    {
        if (isSeekEnabled) playerAdapter.rewind()
    }

    fun fastForward()
    {
        if (isSeekEnabled) playerAdapter.fastForward()
    }

    /**
     * An index outside the track list, such as -1, gives a null id, which turns subtitles off. The
     * choice is saved per video id and is skipped entirely when there is no video id or no tracks.
     */
    fun selectTextTrack(index: Int)
    {
        playerAdapter.playbackInfo?.videoId?.let { id ->
            playerAdapter.textTracks?.let { textTracks ->
                val trackId = textTracks.getOrNull(index)?.id
                VHXApplication.preferences.setTextTrackId(id, trackId)
                playerAdapter.selectedTextTrackId = trackId
                subtitlesAction.index = if (trackId == null) 0 else 1

                secondaryActionsAdapter?.let {
                    val index = it.indexOf(subtitlesAction)
                    if (index > -1) it.notifyArrayItemRangeChanged(index, 1)
                }
            }
        }
    }

    /**
     * Returns the subscription, which the caller must dispose if the screen goes away before the
     * play state arrives. The play state is loaded on the io scheduler and playback starts on the
     * main thread.
     */
    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)? = null): Disposable =
        if (VHXApplication.preferences.isLoggedIn)
        {
            productApiClient.video(ottVideoInfo.id)
                .playState()
                .onErrorReturn {
                    // If the remote play state cannot be fetched, the restart position saved locally
                    // for this video is used when present; otherwise the video's own play state is
                    // used unchanged.
                    val playState = ottVideoInfo.playState as? PlayState
                    // The local position wins over the video's play state only when it was saved
                    // for this same video id; otherwise the original play state is returned.
                    playState?.copy(position = restartPositionInSecs?.takeIf { restartVideoId == ottVideoInfo.id } ?: return@onErrorReturn playState)
                        ?: playState
                }
        }
        else
        {
            // Logged-out users resume only from the position saved in this session for this video;
            // a null result lets the adapter start without a play state.
            Single.fromCallable { restartPositionInSecs?.takeIf { restartVideoId == ottVideoInfo.id }?.let { PlayState(ottVideoInfo.id, it) } }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { playState, _ ->
                currentVideoInfo = ottVideoInfo
                playerAdapter.startPlayback(ottVideoInfo.copy(playState = playState), block)
            }

    fun savePositionAndStopPlayback(): Disposable?
    {
        // Truncates to whole seconds, e.g. 12,999 ms becomes 12. The position is read before the
        // adapter is stopped, so the value saved is where playback had reached.
        val positionInSec = TimeUnit.MILLISECONDS.toSeconds(currentPosition)
        restartPositionInSecs = positionInSec
        restartVideoId = currentVideoInfo?.id
        playerAdapter.stopPlayback()

        // The remote update is sent only for logged-in users with a started video; otherwise null
        // is returned, and the local position alone is kept for restorePositionAndStartPlayback.
        return currentVideoInfo
            ?.takeIf { VHXApplication.preferences.isLoggedIn }
            ?.let { currentVideoInfo ->
                productApiClient.video(currentVideoInfo.id).updatePlayState(positionInSec).subscribe({ }, { exception ->
                    debugLog("Glue", "savePosition onError: $exception")
                })
            }
    }

    /**
     * Restarts the last started video only when a position was saved; startPlayback then applies
     * it because restartVideoId matches that video's id.
     */
    fun restorePositionAndStartPlayback(): Disposable?
    {
        return currentVideoInfo
            ?.takeIf { restartPositionInSecs != null }
            ?.let { startPlayback(it) }
    }
    //endregion
}
