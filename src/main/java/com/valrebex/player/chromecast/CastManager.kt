package com.valrebex.player.chromecast

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import tv.vhx.R
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.StreamProvider
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * Chromecast manager class whose responsibility is to allow player messages to be sent and delivered to
 * a Chromecast device.
 *
 * If any Chromecast related events occur then they will be sent to any currently attached [CastManagerListener]'s.
 */
@Suppress("TooManyFunctions")
class CastManager @Throws(GooglePlayServicesNotAvailableException::class) constructor(context: Context) {

    /**
     * Media route selector which allows us to filter out all cast devices except only player related ones.
     */
    private val mediaRouteSelector: MediaRouteSelector

    /**
     * The currently held application context.
     */
    private val context: Context? = context.applicationContext

    /**
     * A list of [CastManagerListener]'s that have been attached to this manager.
     */
    private val castManagerListeners = HashSet<CastManagerListener>()

    /**
     * The currently playing playback info.
     */
    private var playbackInfo: PlaybackInfo? = null

    /**
     * The currently playing text track name.
     */
    private var currentTextTrackName: String? = null

    /**
     * Keeps track of current video position.
     */
    private var currentPosition = -1L

    /**
     * Keeps track of current video duration.
     */
    internal var duration = Duration.UNKNOWN

    private var isConnectedCache = false

    internal var isPlayingCache = false

    internal var isBufferingCache = false

    /**
     * Playback finished flag, reset on every progress update.
     */
    internal var finished = false

    private var updatingTextTracks = false

    private var repeatMode = 0

    /**
     * Progress listener callback, registered with a 1000ms interval, that updates the current position and triggers
     * a video progress updated event back to any [CastManagerListener] listeners.
     */
    private val progressListener = RemoteMediaClient.ProgressListener { progress, _ ->
        this.finished = false
        currentPosition = progress
        // The position is passed as an Int and widened back to Long on dispatch. Positions above
        // Int.MAX_VALUE ms, about 24.8 days, would wrap.
        triggerCastEvent(CastEvent.ON_VIDEO_PROGRESS_UPDATED, progress.toInt())
    }

    private val statusUpdateAction = CastStatusUpdateAction(this, RemoteMediaCallback.ENDED)

    /**
     * The [RemoteMediaClient] registered callback that keeps track of certain events happening on the receiver side
     * so that we can accurately report changes to our listeners.
     */
    private val remoteMediaCallback = object : RemoteMediaClient.Callback() {

        override fun onMetadataUpdated() = Unit

        override fun onStatusUpdated() {
            getRemoteMediaClient()?.let { remoteMediaClient ->
                if (remoteMediaClient.isPlaying && !isPlayingCache) {
                    isPlayingCache = true
                    triggerCastEvent(CastEvent.ON_VIDEO_FINISHED_BUFFERING)
                } else if (!remoteMediaClient.isPlaying && isPlayingCache) {
                    isPlayingCache = false
                    triggerCastEvent(CastEvent.ON_VIDEO_STARTED_BUFFERING)
                }
                statusUpdateAction(remoteMediaClient)
            }
        }

        override fun onQueueStatusUpdated() = Unit

        override fun onPreloadStatusUpdated() = Unit

        override fun onSendingRemoteMediaRequest() = Unit
    }

    /**
     * The [SessionManagerListener] registered callback that keeps track of certain events happening on the
     * receiver side so that we can accurately report changes to our listeners.
     */
    private val sessionManagerListener = object : SessionManagerListener<CastSession> {

        override fun onSessionStarting(castSession: CastSession) {
            // The cache turns true as soon as a session starts connecting, before onSessionStarted
            // runs.
            isConnectedCache = true
            logEvent("onSessionStarting")
            triggerCastEvent(CastEvent.ON_SESSION_STARTING)
        }

        override fun onSessionStarted(castSession: CastSession, sessionId: String) {
            logEvent("onSessionStarted")
            registerRemoteMediaClientListeners()
            triggerCastEvent(CastEvent.ON_SESSION_STARTED)
        }

        override fun onSessionStartFailed(castSession: CastSession, error: Int) {
            isConnectedCache = false
            logEvent("onSessionStartFailed")
            triggerCastEvent(CastEvent.ON_SESSION_START_FAILED)
        }

        override fun onSessionEnding(castSession: CastSession) {
            logEvent("onSessionEnding")
            triggerCastEvent(CastEvent.ON_SESSION_ENDING)
        }

        override fun onSessionEnded(castSession: CastSession, error: Int) {
            isConnectedCache = false
            logEvent("onSessionEnded")
            // Clearing playback info makes the next main-thread getPlaybackInfo fetch it from the
            // receiver again.
            playbackInfo = null
            triggerCastEvent(CastEvent.ON_SESSION_ENDED)
        }

        override fun onSessionResuming(castSession: CastSession, sessionId: String) {
            isConnectedCache = true
            logEvent("onSessionResuming")
        }

        override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {
            logEvent("onSessionResumed")
            // A resumed session has a new remote media client, so callbacks are registered again.
            registerRemoteMediaClientListeners()
        }

        override fun onSessionResumeFailed(castSession: CastSession, error: Int) {
            isConnectedCache = false
            logEvent("onSessionResumeFailed")
        }

        override fun onSessionSuspended(castSession: CastSession, reason: Int) {
            // Off-main-thread callers of isConnected see false while the session is suspended.
            isConnectedCache = false
            logEvent("onSessionSuspended")
        }
    }

    init {
        // This call initialises the shared CastContext early. A failure is swallowed by
        // getCastContext and returns null.
        getCastContext()

        // A blank receiver id string falls back to the default media receiver.
        val receiverId = context.getString(R.string.chromecast_receiver_id)
            .takeUnless { it.isBlank() } ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID

        mediaRouteSelector = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(receiverId))
            .build()

        // The availability check runs after the selector is built, so a failure throws out of the
        // constructor.
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            throw GooglePlayServicesNotAvailableException(resultCode)
        }
    }

    private fun getCastContext(): CastContext? {
        // Any exception from CastContext yields null, so every getter chained from here can return
        // null.
        return runCatching {
            context?.let { CastContext.getSharedInstance(it) }
        }.getOrNull()
    }

    private fun getSessionManager(): SessionManager? {
        return getCastContext()?.sessionManager
    }

    private fun getCurrentCastSession(): CastSession? {
        return getSessionManager()?.currentCastSession
    }

    private fun getRemoteMediaClient(): RemoteMediaClient? {
        return getCurrentCastSession()?.remoteMediaClient
    }

    private val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * @return `Boolean` indicating if this cast manager is currently actively connected to a receiver device.
     */
    fun isConnected(): Boolean {
        // Cast framework objects are only queried on the main thread. Other threads get
        // isConnectedCache, which the session listener keeps up to date.
        if (isMainThread) {
            return getCurrentCastSession()?.isConnected ?: false
        }

        return isConnectedCache
    }

    /**
     * Returns the cached playback info, fetching it from the receiver when called on the main thread.
     */
    fun getPlaybackInfo(): PlaybackInfo? {
        // A cached value is returned from any thread. When nothing is cached, only the main thread
        // fetches from the receiver and stores the result; other threads get null.
        var cache = playbackInfo
        if (cache == null) {
            cache = when {
                isMainThread -> {
                    fetchPlaybackInfo().also {
                        playbackInfo = it
                    }
                }

                else -> {
                    null
                }
            }
        }

        return cache
    }

    fun getCurrentTextTrackName(): String? = currentTextTrackName

    fun getCurrentPosition(): Long = currentPosition

    fun isPlayingCache(): Boolean = isPlayingCache

    fun isBufferingCache(): Boolean = isBufferingCache

    /**
     * Invoked in the containing component's onResume() so we can register the session and remote media client
     * listeners.
     */
    fun onResume() {
        // Paired with onPause; the same listener instances must be used so removal matches.
        getSessionManager()?.addSessionManagerListener(sessionManagerListener, CastSession::class.java)

        registerRemoteMediaClientListeners()
    }

    /**
     * Invoked in the containing component's onPause() so we can remove any registered listeners.
     */
    fun onPause() {
        // The remote client is looked up again here, so callbacks registered on a client from an
        // earlier session are not removed by this call.
        getSessionManager()?.removeSessionManagerListener(sessionManagerListener, CastSession::class.java)
        getRemoteMediaClient()?.apply {
            unregisterCallback(remoteMediaCallback)
            removeProgressListener(progressListener)
        }
    }

    /**
     * Adds a [CastManagerListener] to be notified of cast based events.
     *
     * @param listener The [CastManagerListener] representing a cast manager client.
     */
    fun addCastManagerListener(listener: CastManagerListener) {
        // Guarded by the same lock as dispatch in triggerCastEvent.
        synchronized(castManagerListeners) {
            castManagerListeners.add(listener)
        }
    }

    /**
     * Removes a [CastManagerListener] previously attached to this manager.
     *
     * @param listener The [CastManagerListener] representing a cast manager client.
     */
    fun removeCastManagerListener(listener: CastManagerListener) {
        synchronized(castManagerListeners) {
            castManagerListeners.remove(listener)
        }
    }

    /**
     * Disconnects any currently receiver connection.
     */
    fun disconnect() {
        // Selecting the default route, the device itself, ends casting. This is done on the main
        // thread.
        AndroidSchedulers.mainThread().scheduleDirect {
            context?.let { context ->
                MediaRouter.getInstance(context)?.let { mediaRouter ->
                    mediaRouter.selectRoute(mediaRouter.defaultRoute)
                }
            }
        }
    }

    private fun withRemoteMediaClient(block: RemoteMediaClient.() -> Unit) {
        // The client is resolved when the posted block runs, not when it is posted. If no session
        // exists then, the call does nothing.
        AndroidSchedulers.mainThread().scheduleDirect {
            getRemoteMediaClient()?.block()
        }
    }

    private fun setPlaybackInfo(requested: PlaybackInfo) {
        playbackInfo = requested
        currentPosition = -1L
        duration = Duration.UNKNOWN
        isPlayingCache = false
        isBufferingCache = false
    }

    /**
     * Loads the video specified in [playbackInfo] on the connected Chromecast receiver app.
     *
     * @param playbackInfo [PlaybackInfo] encapsulating the data to be loaded.
     * @param textTrackName Optional initial text track name (a.k.a. subtitle).
     */
    fun loadVideo(playbackInfo: PlaybackInfo, textTrackName: String? = null) {
        // State is reset synchronously, so getters reflect the new video before the load is
        // posted.
        setPlaybackInfo(playbackInfo)
        currentTextTrackName = textTrackName

        AndroidSchedulers.mainThread().scheduleDirect {
            loadPlaybackInfo(playbackInfo)
        }
    }

    private fun loadPlaybackInfo(castablePlaybackInfo: PlaybackInfo) {
        // The load starts at initialTime, and that value is also reported by getCurrentPosition
        // until progress arrives.
        currentPosition = castablePlaybackInfo.initialTime

        val subtitleMediaTracks = getLoadSubtitleTracks(castablePlaybackInfo)

        // The receiver receives the video id as both content id and entity.
        val videoMetadata = MediaInfo.Builder(castablePlaybackInfo.videoId.toString())
            .setEntity(castablePlaybackInfo.videoId.toString())
            .setMediaTracks(subtitleMediaTracks)
            .setCustomData(JSONObject(castablePlaybackInfo.castCustomMap))
            .build()

        try {
            val remoteMediaClient = getRemoteMediaClient()

            if (remoteMediaClient == null) {
                logEvent("onVideoLoadingFailed")
                triggerCastEvent(CastEvent.ON_VIDEO_LOADING_FAILED)
            } else {
                // siteId is always sent; userId only when present.
                val customData = mutableMapOf("siteId" to OttClient.instance.siteId)
                OttClient.instance.ottUserId?.let { customData["userId"] = it }

                val loadRequestData = MediaLoadRequestData.Builder()
                    .setMediaInfo(videoMetadata)
                    .setAutoplay(true)
                    .setCurrentTime(currentPosition)
                    .setCredentials(OttClient.instance.getAccessToken.invoke())
                    .setCredentialsType("bearer")
                    .setCustomData(JSONObject(customData))
                    .build()

                remoteMediaClient
                    .load(loadRequestData)
                    .setResultCallback { result ->
                        // A load replaced by a newer one is not treated as a loading failure.
                        if (!result.status.isSuccess
                            && result.status.statusCode != CastStatusCodes.REPLACED
                        ) {
                            logEvent("onVideoLoadingFailed with status: ${result.status.statusCode}")
                            triggerCastEvent(CastEvent.ON_VIDEO_LOADING_FAILED)
                        } else {
                            logEvent("onVideoLoadingSuccess")
                            triggerCastEvent(CastEvent.ON_VIDEO_LOADING_SUCCESS)
                            // Subtitle selection is sent only after the load result arrives,
                            // because the active tracks refer to the media that was just loaded.
                            currentTextTrackName?.let { setSelectedTextTrackName(it) }
                        }
                    }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getLoadSubtitleTracks(castablePlaybackInfo: PlaybackInfo): MutableList<MediaTrack> {
        val subtitleMediaTracks = mutableListOf<MediaTrack>()
        val subtitleTracks = castablePlaybackInfo.textTracks

        for (index in subtitleTracks.indices) {
            val track = subtitleTracks[index]

            // The track id is the track's position in textTracks. setSelectedTextTrackName and
            // setSelectedTextTrackId look up that same position with indexOfFirst and send it as
            // the active track id, so ordering must stay the same in both places.
            MediaTrack.Builder(index.toLong(), MediaTrack.TYPE_TEXT)
                .setName(track.label)
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setContentId(track.url)
                .setLanguage(track.label)
                .build()
                .also { subtitleMediaTracks.add(it) }
        }
        return subtitleMediaTracks
    }

    /**
     * Converts the information currently available from our [RemoteMediaClient] and associated [MediaInfo] in to
     * a valid [PlaybackInfo] instance.
     *
     * @return the calculated [PlaybackInfo] object.
     */
    private fun fetchPlaybackInfo(): PlaybackInfo? {
        // Media without a "videoID" in its custom data gives null.
        val customData = getRemoteMediaClient()
            ?.mediaInfo
            ?.customData
            ?.takeIf { it.has("videoID") }
            ?: return null

        val subtitleType = object : TypeToken<List<TextTrack>>() {}.type
        // Missing subtitles default to "[]", which gives an empty list.
        val textTrackList =
            Gson().fromJson<List<TextTrack>>(customData.optString("subtitles", "[]"), subtitleType)

        val videoID = customData.optLong("videoID")

        val provider: StreamProvider = OttStreamProvider(videoID)

        // The duration is read in seconds; a missing value gives 0 seconds.
        val duration = customData.optLong("duration", 0L)

        return PlaybackInfo.Builder(provider, null)
            .setSubtitles(textTrackList)
            .setVideoId(videoID)
            .setVideoTitle(customData.optString("title", ""))
            .setVideoDescription(customData.optString("description", ""))
            .setVideoDuration(Duration.fromSeconds(duration))
            .setVideoThumbnail(customData.optString("img", ""))
            .setAccentColor(customData.optString("color", ""))
            .setIsLive(customData.optBoolean("isLive", false))
            .build()
    }

    /**
     * Set to play the currently loaded media item/audio on the connected receiver.
     */
    fun play() {
        withRemoteMediaClient { play() }
    }

    /**
     * Sends a pause playback message to the currently connected receiver.
     */
    fun pause() {
        withRemoteMediaClient { pause() }
    }

    /**
     * Stops either the currently playing item.
     */
    fun stop() {
        withRemoteMediaClient { stop() }
    }

    /**
     * @return the connected Chromecast receiver's total video duration.
     */
    fun getVideoDuration(): Duration {
        // The cached value is compared by identity with UNKNOWN. While it stays UNKNOWN, every
        // call fetches from the receiver again.
        return duration
            .takeUnless { it === Duration.UNKNOWN }
            ?: fetchPlaybackInfo()?.videoDuration
            ?: Duration.UNKNOWN
    }

    /**
     * Seeks to a certain position on the receiver app.
     *
     * @param timecode The desired position in milliseconds.
     */
    fun seekTo(timecode: Long) {
        MediaSeekOptions.Builder()
            .setPosition(timecode)
            .build()
            .also(::seek)
    }

    /**
     * Allows us to seek to a default position.
     */
    fun seekToDefaultPosition() {
        // An infinite seek moves to the end of the seekable range, which for live streams is the
        // live edge.
        MediaSeekOptions.Builder()
            .setIsSeekToInfinite(true)
            .build()
            .also(::seek)
    }

    /**
     * Handles seeking operations.
     *
     * @param mediaSeekOptions [MediaSeekOptions] indicating where to seek.
     */
    private fun seek(mediaSeekOptions: MediaSeekOptions) {
        withRemoteMediaClient {
            seek(mediaSeekOptions)
        }
    }

    /**
     * Sets up [MediaRouteButton] instance so it knows how to launch the cast dialog for allowing connections
     * to cast type devices and creates and attaches an instance of [mediaRouteSelector] so the button can allow for
     * filtering cast devices better.
     *
     * @param mediaRouteButton The [MediaRouteButton] instance to configure.
     */
    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {
        try {
            // Falls back to the button's own context when no application context is held.
            CastButtonFactory.setUpMediaRouteButton(context ?: mediaRouteButton.context, mediaRouteButton)
            mediaRouteButton.routeSelector = mediaRouteSelector
        } catch (e: Exception) {
            Log.d(TAG, "Error while trying to setup media route button:  " + e.message)
        }
    }

    /**
     * Returns the number of routes in the media router list excluding the guest route.
     *
     * @return the non-guest route count.
     */
    fun getNonGuestDevicesCount(): Int {
        return if (context == null) {
            0
        } else {
            // Get all available routes.
            val mediaRouter = MediaRouter.getInstance(context) ?: return 0
            val routes = mediaRouter.routes ?: return 0

            // Return total devices count.
            routes.count { route -> route.name != GUEST_MODE_DEVICE_NAME } - 1
        }
    }

    /**
     * Assigns a [TextTrackStyle] to the connected receiver app so we can control how the subtitles
     * look when playing on the receiver side.
     *
     * @param remoteMediaClient self explanatory, needed to set the [TextTrackStyle] on the receiver side.
     */
    private fun setupTextTrackStyle(remoteMediaClient: RemoteMediaClient) {
        val textTrackStyle = TextTrackStyle().apply {
            // An alpha of 0 makes the subtitle background fully transparent.
            backgroundColor = Color.argb(0, 255, 255, 255)
            foregroundColor = Color.WHITE
            edgeType = TextTrackStyle.EDGE_TYPE_DROP_SHADOW
            edgeColor = Color.BLACK
        }

        val result = remoteMediaClient.setTextTrackStyle(textTrackStyle)
        result.setResultCallback { remoteMediaResult ->
            logEvent("Updated text track style with success: ${remoteMediaResult.status.isSuccess}")
        }
    }

    /**
     * Asks the receiver side to display some particular text track name (a.k.a. subtitle).
     *
     * @param textTrackName The name of the text track to display.
     */
    private fun setSelectedTextTrackName(textTrackName: String) {
        // trackIndex is null when no playback info is available or no label matches; in that case
        // the name is cleared and all tracks are turned off.
        val trackIndex = getPlaybackInfo()?.textTracks?.indexOfFirst { textTrackName.equals(it.label, true) }?.takeIf { it >= 0 }
        currentTextTrackName = if (trackIndex != null) textTrackName else null
        setSelectedSubtitleByIndex(trackIndex)
    }

    /**
     * Asks the receiver side to display some particular text track id (a.k.a. subtitle).
     *
     * @param textTrackId The id of the text track to display.
     */
    fun setSelectedTextTrackId(textTrackId: String?) {
        val textTracks = getPlaybackInfo()?.textTracks
        val trackIndex = textTracks?.indexOfFirst {
            // A null id never matches any track, which turns subtitles off.
            textTrackId?.equals(it.id, true) ?: false
        }?.takeIf { it >= 0 }
        currentTextTrackName = trackIndex?.let { textTracks[it].label }
        setSelectedSubtitleByIndex(trackIndex)
    }

    /**
     * Ask the receiver to show the given [index] track. If the [index] is below zero, no subtitles are displayed.
     *
     * @param index The index of the track to display.
     * @deprecated Use {@link #setSelectedTextTrackId(String)} instead.
     */
    @Deprecated("Use {@link #setSelectedTextTrackId(String)} instead")
    fun setSelectedSubtitle(index: Int) {
        // Negative indexes become null, which turns subtitles off.
        setSelectedSubtitleByIndex(index.takeIf { it >= 0 })
    }

    private fun setSelectedSubtitleByIndex(index: Int?) {
        withRemoteMediaClient {
            // While a track change is pending, further requests are dropped rather than queued.
            // The flag clears only when the result callback runs.
            if (!updatingTextTracks) {
                updatingTextTracks = true
                // A null index sends an empty id array, which makes the receiver show no
                // subtitles.
                setActiveMediaTracks((index?.toLong()?.let { longArrayOf(it) }) ?: longArrayOf()).apply {
                    setResultCallback {
                        updatingTextTracks = false
                        logEvent("Updated selected subtitle with success: ${it.status.isSuccess}")
                        // The text style is re-sent after every track selection, whether or not it
                        // succeeded.
                        setupTextTrackStyle(this@withRemoteMediaClient)
                    }
                }
            }
        }
    }

    /**
     * Method that tries to access the [RemoteMediaClient] and register a [RemoteMediaClient.ProgressListener]
     * and [RemoteMediaClient.Callback].
     */
    private fun registerRemoteMediaClientListeners() {
        withRemoteMediaClient {
            // The cache is seeded before registering so the first status update compares against
            // the current receiver state. Buffering counts as playing here.
            isPlayingCache = isPlaying || isBuffering
            registerCallback(remoteMediaCallback)
            // Progress is reported every 1000 ms.
            addProgressListener(progressListener, 1000)
        }
    }

    /**
     * Asks the connected receiver side to loop back and play the video right after ending.
     *
     * @param shouldLoop the condition to loop or not.
     */
    fun setShouldLoop(shouldLoop: Boolean) {
        withRemoteMediaClient {
            // Looping repeats the single loaded item; otherwise repeat is off.
            repeatMode = if (shouldLoop) MediaStatus.REPEAT_MODE_REPEAT_SINGLE else MediaStatus.REPEAT_MODE_REPEAT_OFF
            repeatMode.let { mode ->
                queueSetRepeatMode(mode, JSONObject())
            }
        }
    }

    internal fun triggerCastEvent(type: CastEvent, vararg eventParameter: Any?) {
        // Listeners are always invoked on the main thread, whatever thread raised the event.
        AndroidSchedulers.mainThread().scheduleDirect {
            synchronized(castManagerListeners) {
                // Dispatch iterates over a copy, so a listener may add or remove listeners while
                // being notified.
                ArrayList(castManagerListeners).forEach { castManagerListener ->
                    when (type) {
                        CastEvent.ON_SESSION_STARTING -> castManagerListener.onSessionStarting()
                        CastEvent.ON_SESSION_STARTED -> castManagerListener.onSessionStarted()
                        CastEvent.ON_SESSION_START_FAILED -> castManagerListener.onSessionStartFailed()
                        CastEvent.ON_SESSION_ENDING -> castManagerListener.onSessionEnding()
                        CastEvent.ON_SESSION_ENDED -> castManagerListener.onSessionEnded()
                        CastEvent.ON_VIDEO_LOADING_SUCCESS -> castManagerListener.onVideoLoadingSuccess()
                        CastEvent.ON_VIDEO_PROGRESS_UPDATED -> {
                            (eventParameter.getOrNull(0) as? Number)?.let { position ->
                                castManagerListener.onVideoProgressUpdated(position.toLong())
                            }
                        }
                        CastEvent.ON_VIDEO_PLAYBACK_FINISHED -> castManagerListener.onVideoPlaybackFinished()
                        CastEvent.ON_VIDEO_LOADING_CANCELED -> castManagerListener.onVideoLoadingCanceled()
                        CastEvent.ON_VIDEO_LOADING_FAILED -> castManagerListener.onVideoLoadingFailed()
                        CastEvent.ON_VIDEO_STARTED_BUFFERING -> castManagerListener.onVideoStartedBuffering()
                        CastEvent.ON_VIDEO_FINISHED_BUFFERING -> castManagerListener.onVideoFinishedBuffering()
                    }
                }
            }
        }
    }

    internal fun logEvent(message: String) {
        if (DEBUG) {
            Log.d(TAG, message)
        }
    }

    enum class CastEvent {
        ON_SESSION_STARTING,
        ON_SESSION_STARTED,
        ON_SESSION_START_FAILED,
        ON_SESSION_ENDING,
        ON_SESSION_ENDED,
        ON_VIDEO_LOADING_SUCCESS,
        ON_VIDEO_LOADING_CANCELED,
        ON_VIDEO_LOADING_FAILED,
        ON_VIDEO_PROGRESS_UPDATED,
        ON_VIDEO_PLAYBACK_FINISHED,
        ON_VIDEO_STARTED_BUFFERING,
        ON_VIDEO_FINISHED_BUFFERING
    }

    companion object {

        const val GUEST_MODE_DEVICE_NAME = "Nearby device"

        private const val TAG = "CastManager"

        /**
         * With this set to true, logEvent always writes to the log.
         */
        private const val DEBUG = true
    }
}
