package tv.vhx.api

import com.valrebex.player.ott.models.response.TvodAccessResponse
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.models.Customer
import tv.vhx.api.response.CustomerSubscriptionResponse

/** Calls made with the signed-in user's token (or the public one when nobody is signed in). */
interface ApiServices {
    /** QA: makes the server treat the access token as expired. */
    @FormUrlEncoded
    @POST("v1/oauth/expire")
    fun expireToken(@Field("access_token") accessToken: String?): Single<ResponseBody>

    /** Revokes every token of the user except the one of this request. */
    @POST("v1/oauth/revoke_others")
    fun revokeOtherDevicesTokens(): Single<ResponseBody>

    @GET("v1/customers/me")
    fun customer(): Single<Customer>

    /** The products the user is subscribed to. */
    @GET("v1/customers/me/products")
    fun customerProducts(): Single<CustomerSubscriptionResponse>

    @GET("v1/sites/{siteId}/products/{productId}/access")
    fun tvodAccess(@Path("siteId") siteId: String, @Path("productId") productId: Long): Single<TvodAccessResponse>

    /** The ids of the TVOD products the user has bought or rented and may still watch. */
    @GET("v1/customers/me/unlocked_products")
    fun unlockedProductIds(@Query("site_id") siteId: String): Single<List<Long>>
}
