/*
 * Reads the customer subscriptions reply and checks it for the Branded product id, giving whether
 * that product is listed and its platform.
 */
package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel
import tv.vhx.util.Branded

/**
 * Mapped to hold response from Customer Subscriptions endpoint
 */
data class CustomerSubscriptionResponse(@SerializedName("_embedded") private val embedded: Embedded?) : JSONModel() {

    data class Embedded(
        @SerializedName("products") val products: List<LegacyProduct>
    )

    data class LegacyProduct(
        val id: Long?,
        val platform: String?
    )

    fun isSubscribed() : Boolean  {
        /**
         * A null embedded block or product list gives false rather than null.
         */
        return embedded?.products?.any { it.id == Branded.productId} ?: false
    }

    fun getPlatform() : String? {
        return embedded?.products?.firstOrNull { it.id == Branded.productId }?.platform
    }

}
