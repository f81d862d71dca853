/*
 * Tracks which video a TV player should show, loads that video's details and keeps an "up next"
 * list beside it. The first video's details are requested on construction, and each later one
 * through loadVideo. Each success is pushed to videoInfoObservable and cached, and unless looping
 * is on it triggers an up-next fetch whose list is posted to upNextVideosLiveData. The first
 * up-next entry is then prefetched into the cache. videoInfoRequestMap holds in-flight requests by
 * video id, which lets loadVideo cancel them and lets the prefetch listener tell live results from
 * cancelled ones.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.ott.api.FetchListener
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.Video
import tv.vhx.util.download.manager.productApiClient

/**
 * The constructor is private, so instances come only from Factory.
 */
class TvPlaybackViewModel private constructor(
    firstVideoId: Long,
    firstCollectionId: Long?,
    private val tvodId: Long?,
) : ViewModel() {

    /**
     * When the bundle is present, a missing key reads as 0L. The collection and TVOD ids are null
     * only when the whole bundle is null.
     */
    class Factory(private val playbackFragmentArgs: Bundle?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TvPlaybackViewModel(
                firstVideoId = playbackFragmentArgs?.getLong("TvPlaybackFragment.videoId", 0L) ?: 0L,
                firstCollectionId = playbackFragmentArgs?.getLong("TvPlaybackFragment.collectionId", 0L),
                tvodId = playbackFragmentArgs?.getLong("TvPlaybackFragment.tvodId", 0L),
            ) as T
        }
    }

    /**
     * Holds only the latest up-next subscription; onCleared disposes it.
     */
    private var disposable: Disposable? = null
    /**
     * The subject replays nothing, so a late subscriber misses earlier emissions and must read
     * currentVideoInfo instead.
     */
    val videoInfoObservable = PublishSubject.create<OttVideoInfo>()

    val upNextVideosLiveData: MutableLiveData<List<Video>> = MutableLiveData()

    var currentVideoInfo: OttVideoInfo? = null

    var currentVideoId: Long = firstVideoId
    var currentCollectionId: Long? = firstCollectionId

    private val videoInfoRequestMap: ConcurrentHashMap<Long, Disposable> = ConcurrentHashMap(2)
    /**
     * Both listeners fill this cache; loadVideo reads it to skip a network request.
     */
    private val videoInfoCache: ConcurrentHashMap<Long, OttVideoInfo> = ConcurrentHashMap()
    private val upNextVideos: ArrayList<Video> = arrayListOf()

    val hasUpNext get() = upNextVideos.isNotEmpty()

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
        videoInfoObservable.onComplete()
    }

    private fun prefetchNextVideoInfo() {
        // Only the first up-next entry is prefetched. Its disposable is stored under its id so a
        // later cancel can be detected by prefetchNextVideoInfoListener.
        upNextVideos.getOrNull(0)?.let { nextVideo ->
            videoInfoRequestMap[nextVideo.id] = OttClient.instance.getOttVideoInfo(nextVideo.id).subscribe(
                prefetchNextVideoInfoListener::onSuccess,
                prefetchNextVideoInfoListener::onFailure
            )
        }
    }

    private fun cancelPendingRequests() {
        // ConcurrentHashMap's key view tolerates removal during this iteration.
        videoInfoRequestMap.keys.forEach {
            videoInfoRequestMap[it]?.dispose()
            videoInfoRequestMap.remove(it)
        }
    }

    /**
     * Drops only entries whose subscription was disposed; live requests stay tracked.
     */
    private fun clearCanceledRequests() {
        videoInfoRequestMap.keys.forEach {
            if (videoInfoRequestMap[it]?.isDisposed == true) {
                videoInfoRequestMap.remove(it)
            }
        }
    }

    private val fetchVideoInfoListener = object : FetchListener<OttVideoInfo> {
        override fun onSuccess(item: OttVideoInfo) {
            val video = item.video

            // Removing the entry marks the fetch finished, so loadVideo's guard no longer treats
            // this id as in flight.
            videoInfoRequestMap.remove(video.id)
            currentVideoInfo = item
            videoInfoObservable.onNext(item)
            videoInfoCache[video.id] = item
            // With looping on, no up-next list is requested, so upNextVideos stays empty after
            // loadVideo has cleared it.
            if (VHXApplication.preferences.loopVideos) {
                return
            }

            // Each success disposes the previous up-next subscription, so an earlier video's list
            // can't overwrite this one. The list is filled on the main thread, where loadVideo,
            // indexOf and hasUpNext read it.
            disposable?.dispose()
            disposable = productApiClient.video(video.id).upNextVideos(currentCollectionId, tvodId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        upNextVideos.clear()
                        upNextVideosLiveData.postValue(upNextVideos)
                    },
                    onSuccess = { videos ->
                        upNextVideos.clear()
                        videos.forEach { it.upNextCollectionId = currentCollectionId }
                        upNextVideos.addAll(videos)
                        upNextVideosLiveData.postValue(upNextVideos)
                        prefetchNextVideoInfo()
                    }
                )
        }

        override fun onFailure(throwable: Throwable?) {
            clearCanceledRequests()

            // SocketException is an IOException, so every I/O failure returns here without
            // emitting; observers keep the previous video info.
            when (throwable) {
                is IOException, is SocketException -> return
                else -> {
                    AnalyticsClient.logException(throwable)
                    // After onError the PublishSubject is terminated, so later onNext calls for
                    // other videos are ignored.
                    videoInfoObservable.onError(throwable ?: Exception("Unknown exception"))
                }
            }
        }
    }

    private val prefetchNextVideoInfoListener = object : FetchListener<OttVideoInfo> {
        override fun onSuccess(item: OttVideoInfo) {
            val video = item.video

            // Only cache the result if its request is still pending (not canceled).
            if (videoInfoRequestMap[video.id] != null) {
                videoInfoCache[video.id] = item
            }

            // The entry is removed whether or not the result was cached, ending the request's
            // tracking.
            videoInfoRequestMap.remove(video.id)
        }

        override fun onFailure(throwable: Throwable?) {
            clearCanceledRequests()
        }
    }

    init {
        // Only this first request passes the user id.
        videoInfoRequestMap[firstVideoId] = OttClient.instance.getOttVideoInfo(
            firstVideoId,
            VHXApplication.preferences.userId
        ).subscribe(fetchVideoInfoListener::onSuccess, fetchVideoInfoListener::onFailure)
    }

    /**
     * Returns -1 when the id is not in the current up-next list.
     */
    fun indexOf(videoId: Long): Int {
        return upNextVideos.indexOfFirst { it.id == videoId }
    }

    fun loadVideo(videoId: Long, upNextCollectionId: Long?) {
        // A fetch of the current video is already in flight; a second call is ignored, so repeated
        // selection of the same video neither cancels nor duplicates it. A prefetch of another
        // video only caches its result, so it is cancelled below and the video fetched.
        if (videoInfoRequestMap[videoId] != null && videoId == currentVideoId) return

        // Cancels every tracked request, including a prefetch of this same video, so its result is
        // not cached.
        cancelPendingRequests()

        // Posting the emptied list clears the up-next display until the new list arrives.
        upNextVideos.clear()
        upNextVideosLiveData.postValue(upNextVideos)

        currentVideoId = videoId
        currentCollectionId = upNextCollectionId

        // A cache hit runs the success listener synchronously. For example, if video 7 was
        // prefetched, loadVideo(7, c) emits 7 at once and starts its up-next fetch with collection
        // c.
        videoInfoCache[videoId]?.let {
            fetchVideoInfoListener.onSuccess(it)
        } ?: run {
            videoInfoRequestMap[videoId] = OttClient.instance.getOttVideoInfo(videoId).subscribe(
                fetchVideoInfoListener::onSuccess,
                fetchVideoInfoListener::onFailure
            )
        }
    }
}
