package com.valrebex.player.ott.models.video

import com.valrebex.player.core.StreamProvider
import com.valrebex.player.ott.api.OttClient
import io.reactivex.Single
import java.io.File
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.StreamQuality

/**
 * Streams a video from its completed download when there is one, else from the API's stream URL.
 */
class OttStreamProvider(private val videoId: Long) : StreamProvider {

    /**
     * A missing row, a failed lookup, an unfinished download or a deleted file all fall through to
     * the API. The deferred API call runs only then, and reads quality when it subscribes. AUTO
     * sends null; any other quality sends its lowercase name, e.g. "hd".
     */
    override fun getStreamUrl(): Single<String> =
        Single.defer { VHXApplication.offlineContentDatabase.offlineVideos().get(videoId) }
            .filter { it.isCompleted && File(it.path).exists() }
            .map { it.path }
            .onErrorComplete()
            .switchIfEmpty(Single.defer { OttClient.instance.getStreamUrl(videoId, quality) })

    /** SD after a decryption error, else the quality of the settings; null lets the server adapt it. */
    private val quality: String?
        get() = if (forceSdQuality) "sd" else VHXApplication.preferences.streamQuality.takeUnless { it == StreamQuality.AUTO }?.name?.lowercase()

    companion object {
        /** Set after a decryption error, so that the next streams are asked for in SD. */
        @JvmStatic
        var forceSdQuality = false
    }
}
