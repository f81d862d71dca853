package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.billing.ReceiptData
import tv.vhx.billing.SubscriptionsBillingProducts

/**
 * The customer that a store receipt belongs to, with a token to sign in as them. JSON
 * `{"id", "email", "name", "token": OAuthToken}`.
 */
data class CustomerWithOAuth(
    @SerializedName("id") val id: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("token") val token: OAuthToken? = null
)

/** The account settings chosen at sign-up. */
data class NewUserSettings(val name: String, val marketingOptIn: Boolean)

/** The credentials chosen at sign-up. */
data class UserAuthentication(val email: String, val password: String)

object Password {
    /**
     * Blankness is checked separately from length. Six spaces fail, but six characters that
     * include spaces pass.
     */
    const val MIN_LENGTH = 6

    /** At least [MIN_LENGTH] characters, not all blank. */
    fun isValidPassword(password: CharSequence?): Boolean = password != null && password.isNotBlank() && password.length >= MIN_LENGTH
}

/**
 * Associates a store purchase with the user. JSON (snake_case through [RestClient.gson]):
 * `{"product_id", "receipt": ReceiptData, "rental", "paywall": SubscriptionsBillingProducts | null}`.
 */
class ReceiptAssociationBody(
    @SerializedName("product_id") val productId: Long,
    @SerializedName("receipt") val receiptData: ReceiptData,
    @SerializedName("rental") val rental: Boolean = false,
    @SerializedName("paywall") val paywallData: SubscriptionsBillingProducts?
) {
    /**
     * Serialised with the shared RestClient.gson so this body follows the same Gson settings as
     * the other API requests.
     */
    fun toRequestBody(): RequestBody = RestClient.gson.toJson(this).toRequestBody("application/json".toMediaType())
}
