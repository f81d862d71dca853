package tv.vhx.api.client.remote

import com.valrebex.player.ott.models.response.TvodAccessResponse
import io.reactivex.Single
import tv.vhx.api.RestClient

/** Calls answered by the server alone, with no local copy. */
object VimeoOTTRemoteApiClient {
    /**
     * siteId travels as text; AccessApiClient passes Branded.siteId.toString().
     */
    object TvodRemoteApiClient {
        /** Whether the user may watch the TVOD product, with its store SKUs. */
        fun access(siteId: String, productId: Long): Single<TvodAccessResponse> =
            RestClient.apiServices.tvodAccess(siteId, productId)
    }
}
