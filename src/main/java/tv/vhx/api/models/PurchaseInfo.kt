/*
 * Purchase details stored as Room columns and read from JSON under the same snake_case names; Type
 * maps wire strings to enum constants.
 */
package tv.vhx.api.models

import androidx.room.ColumnInfo
import com.google.gson.annotations.SerializedName
import java.util.Date

data class PurchaseInfo(
    @ColumnInfo(name = "expires_at")
    @SerializedName("expires_at")
    val expiresAt: Date? = null,

    @ColumnInfo(name = "purchase_type")
    @SerializedName("purchase_type")
    val purchaseType: Type? = null,

    @ColumnInfo(name = "purchased_at")
    @SerializedName("purchased_at")
    val purchasedAt: Date? = null
) {
    enum class Type(val value: String) {
        @SerializedName("purchase")
        PURCHASE("purchase"),

        @SerializedName("rental")
        RENTAL("rental"),

        @SerializedName("subscription")
        SUBSCRIPTION("subscription"),

        @SerializedName("registration")
        REGISTRATION("registration");

        override fun toString(): String {
            return value
        }

        companion object {
            /**
             * Exact, case-sensitive match on value; unknown strings give null, so "Rental" returns
             * null.
             */
            fun find(purchaseTypeValue: String): Type? = values().find { it.value == purchaseTypeValue }
        }
    }

    /**
     * True only for PURCHASE or RENTAL; subscription, registration or a null type give false.
     */
    fun isTvodPurchaseType(): Boolean {
        return when (purchaseType) {
            Type.PURCHASE, Type.RENTAL -> true
            else -> false
        }
    }
}
