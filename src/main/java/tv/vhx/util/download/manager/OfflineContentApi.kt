package tv.vhx.util.download.manager

import io.reactivex.Flowable
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.branded.brandedProductApiClient

/** The catalogue of the site's own product, which downloads and the players fetch from. */
val productApiClient: VimeoOTTApiClient.ProductApiClient
    get() = VimeoOTTApiClient.brandedProductApiClient

/**
 * One shared instance; it reads the database anew on each call and holds no state.
 */
val offlineContentApi = OfflineContentApi()

/**
 * The downloaded videos and their subtitles, as kept in the offline-content database.
 */
class OfflineContentApi {

    private val database get() = VHXApplication.offlineContentDatabase

    /** Errors when [videoId] was never downloaded. */
    fun get(videoId: Long): Single<OfflineVideo> = database.offlineVideos().get(videoId)

    /** Whether [videoId] is downloaded (its file may be gone since: the player tells so). */
    fun hasCompleted(videoId: Long): Single<Boolean> =
        get(videoId).map { it.isCompleted }.onErrorReturnItem(false)

    /** Every download, in the order it was asked for; emits again on each change. */
    fun getAll(): Flowable<List<OfflineVideo>> = database.offlineVideos().getAll()

    /** The state of [videoId]'s download and its progress in percent; emits on each change. */
    fun observeStatus(videoId: Long): Flowable<Pair<DownloadStatus, Int>> = getAll().map { videos ->
        val video = videos.firstOrNull { it.id == videoId }
        // Whole percent, rounded down, and 0 while the total is unknown: 150 of 200 MB gives 75.
        val progress = video?.takeIf { it.totalBytes > 0 }?.let { (it.currentBytes * 100 / it.totalBytes).toInt() } ?: 0
        // A video with no record reads NONE at 0 percent; every change to any download re-emits,
        // and repeated pairs are dropped.
        Pair(video?.status ?: DownloadStatus.NONE, progress)
    }.distinctUntilChanged()

    fun textTracks(videoId: Long): Single<List<ApiTextTrack>> = database.apiTextTracks().getForVideo(videoId)
}
