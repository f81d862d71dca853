package tv.vhx.billing

import com.google.gson.annotations.SerializedName

/**
 * A store receipt, as the server's receipt association takes it. [productId] is the store's id of
 * the app; [ottProductId] and [ottUserId] are the product and the customer the purchase was made
 * for, when the store keeps them (Google Play does, through the account identifiers).
 */
data class ReceiptData(
    val productId: String,
    @SerializedName("billing_sku") val productSku: String,
    val purchased: Long,
    val purchaseToken: String,
    val canceled: Boolean? = null,
    val buyerId: String? = null,
    val marketplace: String? = null,
    val isPending: Boolean = false,
    val acknowledged: Boolean? = null,
    val ottProductId: Long? = null,
    val ottUserId: String? = null,
    val isSubscription: Boolean = canceled != null
) {
    /** The store's id of the bought product, under the name the purchase flow matches it by. */
    val billingSku: String
        get() = productSku
}
