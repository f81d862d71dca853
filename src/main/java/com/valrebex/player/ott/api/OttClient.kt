package com.valrebex.player.ott.api

import com.valrebex.player.ott.models.video.OttPlayState
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Single

/**
 * Entry point of the player side to the OTT API, set up once by [init] at app start.
 */
class OttClient private constructor(
    val getAccessToken: () -> String?,
    val siteId: String,
    val baseUrl: String,
    private val api: OttApiService,
    val xOttHeader: String
) {
    var userAgent: String = ""
    var ottUserId: String? = null

    /** The video with the user's play state, which is null when the user has none. */
    fun getOttVideoInfo(videoId: Long, userId: String? = ottUserId): Single<OttVideoInfo> {
        // RxJava values cannot be null, so the optional state travels as a zero- or one-element
        // list. Any error becomes the empty list, so the video still loads.
        val playState = api.getPlayState(videoId)
            .map { listOf(it) }
            .onErrorReturnItem(emptyList<OttPlayState>())
        // zipWith emits once both calls finish; a failing getVideo fails the whole result.
        return api.getVideo(videoId, userId).zipWith(playState) { video, states ->
            OttVideoInfo(videoId, video, states.firstOrNull())
        }
    }

    /** The URL the video streams from; fails with an HttpException 403 past the stream limit. */
    fun getStreamUrl(videoId: Long, quality: String? = null): Single<String> = api.getStream(videoId, quality).map { it.get("url").asString }

    companion object {
        /**
         * Volatile so that a client set by init on one thread is seen on the others.
         */
        @Volatile
        private var current: OttClient? = null

        val instance: OttClient
            /**
             * The JvmName keeps this getter from clashing with getInstance() below. It throws
             * until init has run.
             */
            @JvmName("instanceProperty") get() = current ?: throw IllegalStateException("OttClient.init was not called")

        @JvmStatic
        fun getInstance(): OttClient = instance

        /**
         * Calling it again replaces the client for every later read of instance.
         */
        fun init(getAccessToken: () -> String?, siteId: String, baseUrl: String, api: OttApiService, xOttHeader: String) {
            current = OttClient(getAccessToken, siteId, baseUrl, api, xOttHeader)
        }
    }
}
