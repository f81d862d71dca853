package com.valrebex.player.ott.api

import com.google.gson.JsonObject
import com.valrebex.player.ott.models.video.OttPlayState
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The video endpoints the player side of the app needs: a video, its play state and its stream.
 */
interface OttApiService {
    /**
     * Retrofit leaves user_id out of the query when userId is null.
     */
    @GET("v2/videos/{id}")
    fun getVideo(@Path("id") videoId: Long, @Query("user_id") userId: String? = null): Single<OttVideo>

    /**
     * OttClient.getOttVideoInfo treats any failure of this call as no play state, whatever its
     * cause.
     */
    @GET("v2/videos/{id}/play_state")
    fun getPlayState(@Path("id") videoId: Long): Single<OttPlayState>

    /** Answers {"url": …, "mime_type": …} in [quality] ("sd", "hd"; null: adaptive); 403 with details.limit when too many devices stream. */
    @GET("v2/videos/{id}/stream")
    fun getStream(@Path("id") videoId: Long, @Query("quality") quality: String? = null): Single<JsonObject>
}
