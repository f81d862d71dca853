package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.widget.FrameLayout
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.StreamProvider
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.OttStreamProvider
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.util.download.manager.offlineContentApi

/**
 * Holds the app's one video player, bound by the player activity. It makes the player for a video
 * and finds what it plays: the downloaded file when the video was downloaded, else the stream
 * that the API gives, on this device or on the connected cast receiver.
 */
class VHXPlayerService : Service() {

    /**
     * Gives in-process clients this very service instance.
     */
    inner class LocalBinder : Binder() {
        val service: VHXPlayerService
            get() = this@VHXPlayerService
    }

    /** A new [player] and the request that loads the video into it and starts it. */
    class PlayerLoad(val player: VHXVideoPlayer, val playbackRequest: Completable)

    /** Why a video could not be loaded. */
    sealed class Reason : Exception() {
        /**
         * Objects, since these reasons carry no data.
         */
        object FileNotFound : Reason()
        object VideoNotFound : Reason()
        object UnsupportedDrmLicense : Reason()
        class Unauthorized(val httpException: HttpException) : Reason()
    }

    private val binder = LocalBinder()

    /** The videos to play after the one on the cast receiver. */
    val castPlaylist: MutableList<Video> = mutableListOf()

    var currentPlayer: VHXVideoPlayer? = null
        private set

    /** The player activity's cast manager, handed to each player made here. */
    var castManager: CastManager? = null

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        destroyPlayer()
        super.onDestroy()
    }

    /**
     * Makes a player in [wrapper] for [trackInfo]'s video, replacing the current one. When
     * [isChromecast] and the receiver already plays that video ([info]), the player follows it.
     */
    fun getPlayerFor(trackInfo: TrackInfo?, wrapper: FrameLayout, isChromecast: Boolean, info: PlaybackInfo?): PlayerLoad {
        // There is only ever one player; the previous one is removed before the new one exists.
        destroyPlayer()
        val player = VHXVideoPlayer(wrapper.context, wrapper)
        player.castManager = castManager
        player.setShouldLoop(VHXApplication.preferences.loopVideos)
        currentPlayer = player
        // 0 when neither the track nor the cast info names a video.
        val videoId = trackInfo?.trackID ?: info?.videoId ?: 0L

        // Follows the receiver only when it plays this same video; otherwise the video is looked
        // up and loaded afresh.
        val request = if (isChromecast && info != null && info.videoId == videoId) {
            Completable.fromAction { player.syncWithCast() }
        } else {
            playbackInfoFor(videoId, trackInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // A later getPlayerFor may have replaced this player before the lookup
                    // returned; a replaced player must not load or start.
                    if (currentPlayer === player) {
                        player.loadVideo(it)
                        player.startPlayback()
                    }
                }
                .ignoreElement()
        }
        // Subscription starts on the main thread, so syncWithCast runs there; the lookup still
        // moves to io through its own subscribeOn.
        return PlayerLoad(player, request.subscribeOn(AndroidSchedulers.mainThread()))
    }

    fun pausePlayer() {
        currentPlayer?.pause()
    }

    /** Ends playback: the player goes and the cast queue is forgotten. */
    fun stop() {
        // The queue is cleared as well as the player, unlike destroyPlayer alone.
        castPlaylist.clear()
        destroyPlayer()
    }

    fun destroyPlayer() {
        currentPlayer?.removeVideoPlayer()
        currentPlayer = null
    }

    /** The downloaded copy when there is a complete one, else the video's stream. */
    private fun playbackInfoFor(videoId: Long, trackInfo: TrackInfo?): Single<PlaybackInfo> =
        offlineContentApi.get(videoId).toMaybe()
            .onErrorComplete()
            .filter { it.isCompleted }
            .flatMapSingleElement { offlinePlaybackInfo(it, trackInfo) }
            .switchIfEmpty(onlinePlaybackInfo(videoId, trackInfo))

    /**
     * Only reached for a completed download; a failed or missing lookup of the download falls back
     * to the stream.
     */
    private fun offlinePlaybackInfo(video: OfflineVideo, trackInfo: TrackInfo?): Single<PlaybackInfo> {
        val file = File(video.path)
        return when {
            // Offline DRM licences need a DRM engine this player does not have.
            video.hasDrm -> Single.error(Reason.UnsupportedDrmLicense)
            // DRM is checked first, so a DRM download fails with UnsupportedDrmLicense even when
            // its file is gone.
            !file.exists() -> Single.error(Reason.FileNotFound)
            else -> offlineContentApi.textTracks(video.id).onErrorReturnItem(emptyList()).map { tracks ->
                val localTracks = tracks.filter { it.path.isNotEmpty() && File(it.path).exists() }.map {
                    // The sample MIME type is carried over since the constructor does not take it.
                    TextTrack(it.path, it.label, it.languageCode, it.kind).apply { sampleMimeType = it.sampleMimeType }
                }
                // Downloaded tracks are used only when at least one exists on disk; otherwise the
                // tracks of trackInfo are used.
                build(video.id, trackInfo, { Single.just(file.absolutePath) }, localTracks.ifEmpty { trackInfo?.textTracks.orEmpty() })
            }
        }
    }

    private fun onlinePlaybackInfo(videoId: Long, trackInfo: TrackInfo?): Single<PlaybackInfo> =
        OttClient.instance.getOttVideoInfo(videoId)
            .onErrorResumeNext { error: Throwable ->
                val code = (error as? HttpException)?.code()
                // 404 becomes VideoNotFound, 401 and 403 become Unauthorized, and any other error,
                // HTTP or not, passes through as it is.
                Single.error(
                    when (code) {
                        HttpURLConnection.HTTP_NOT_FOUND -> Reason.VideoNotFound
                        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> Reason.Unauthorized(error as HttpException)
                        else -> error
                    }
                )
            }
            .map { build(videoId, trackInfo, OttStreamProvider(videoId), trackInfo?.textTracks.orEmpty()) }

    private fun build(videoId: Long, trackInfo: TrackInfo?, provider: StreamProvider, textTracks: List<TextTrack>): PlaybackInfo {
        val builder = PlaybackInfo.Builder(provider, null)
            .setVideoId(videoId)
            .setSubtitles(textTracks)
        // Without trackInfo only the id, stream and subtitles are set. A negative start is
        // clamped, so -5 starts at 0 and 90 at 90000 ms.
        trackInfo?.let {
            builder.setVideoTitle(it.trackTitle.orEmpty())
                .setVideoDescription(it.trackDescription.orEmpty())
                .setVideoDuration(it.trackDuration)
                .setVideoThumbnail(it.trackThumbnailURL.orEmpty())
                .setAccentColor(it.trackAccentColor.orEmpty())
                .setIsLive(it.isLiveStream)
                // The play state is in seconds; the player counts in milliseconds.
                .setInitialTime(TimeUnit.SECONDS.toMillis(it.initialTimecode.coerceAtLeast(0)))
        }
        return builder.build()
    }
}
