package tv.vhx.api

import com.google.gson.JsonObject
import com.valrebex.player.ott.api.OttApiService
import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.playstate.PlayState

/** The catalogue and the user's own data. Pages start at 1. */
interface ApiServicesV2 : OttApiService {
    /** The browse rows of a product, each a collection. */
    @GET("v2/products/{productId}/collections")
    fun collections(@Path("productId") productId: Long, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Item>>

    @GET("v2/collections/{id}")
    fun collection(@Path("id") id: Long): Single<Collection>

    @GET("v2/collections/{id}/items")
    fun collectionItems(@Path("id") id: Long, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Item>>

    /** The collection's videos the user started and did not finish. */
    @GET("v2/collections/{id}/resume")
    fun resume(@Path("id") id: Long): Single<ItemListPage<Video>>

    /** Videos the user started and did not finish, most recent first. */
    @GET("v2/continue_watching")
    fun continueWatching(@Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Video>>

    /** Title and description search (query) or metadata search (cast, crew, genre, tag …). */
    @GET("v2/products/{productId}/search")
    fun search(
        @Path("productId") productId: Long,
        @Query("type") type: String,
        @QueryMap filters: Map<String, String>,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Single<ItemListPage<Item>>

    @GET("v2/videos/{id}")
    fun video(@Path("id") id: Long): Single<Video>

    @GET("v2/videos/{id}/play_state")
    fun playState(@Path("id") id: Long): Single<PlayState>

    @FormUrlEncoded
    @PUT("v2/videos/{id}/play_state")
    fun updatePlayState(@Path("id") id: Long, @Field("timecode") timecode: Long, @Field("duration") duration: Long?): Single<PlayState>

    @GET("v2/videos/{id}/text_tracks")
    fun textTracks(@Path("id") id: Long): Single<List<ApiTextTrack>>

    @GET("v2/videos/{id}/up_next")
    fun upNext(@Path("id") id: Long, @Query("collection_id") collectionId: Long?, @Query("product_id") tvodId: Long?): Single<List<Video>>

    /** A page {"count", "total", "items": [Comment]}; read by VideoApiClient.comments, as its items have no "type". */
    @GET("v2/videos/{id}/comments")
    fun comments(@Path("id") videoId: Long, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<JsonObject>

    @FormUrlEncoded
    @POST("v2/videos/{id}/comments")
    fun addComment(@Path("id") videoId: Long, @Field("content") content: String): Single<Comment>

    @DELETE("v2/comments/{id}")
    fun deleteComment(@Path("id") commentId: Long): Completable

    @POST("v2/comments/{id}/report")
    fun reportComment(@Path("id") commentId: Long): Completable

    @GET("v2/watchlist")
    fun watchlist(@Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Item>>

    @PUT("v2/watchlist/{itemId}")
    fun addToWatchlist(@Path("itemId") itemId: Long, @Query("collection_id") parentCollectionId: Long?, @Query("screen") screen: String): Completable

    @DELETE("v2/watchlist/{itemId}")
    fun removeFromWatchlist(@Path("itemId") itemId: Long, @Query("collection_id") parentCollectionId: Long?, @Query("screen") screen: String): Completable

    /** The TVOD products the user bought or rented, with their purchase info. */
    @GET("v2/purchases")
    fun purchases(@Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Tvod>>

    @GET("v2/products/{id}")
    fun tvod(@Path("id") id: Long): Single<Tvod>

    @GET("v2/products/{id}/items")
    fun tvodItems(@Path("id") id: Long, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Item>>
}
