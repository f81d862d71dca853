package tv.vhx.billing

import android.os.Parcel
import android.os.Parcelable

/**
 * A product the store sells: [id] is its store id (SKU), [price] the store's formatted price.
 * Subscriptions also tell how long a period lasts ([durationText], e.g. "month") and their free
 * trial ([trialPeriod], e.g. "7 days"), when they have one.
 */
data class BillingProduct(
    val id: String?,
    val price: String?,
    val title: String?,
    val description: String?,
    val billingSku: String?,
    val bundlePurchaseCount: Int,
    val trialPeriod: String? = null,
    val durationText: String? = null
) : Parcelable {

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in that same
     * order. Any change must be made to both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(price)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(billingSku)
        parcel.writeInt(bundlePurchaseCount)
        parcel.writeString(trialPeriod)
        parcel.writeString(durationText)
    }

    /**
     * The parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BillingProduct> {
            override fun createFromParcel(parcel: Parcel) = BillingProduct(
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readInt(), parcel.readString(), parcel.readString()
            )

            // Empty slots for the framework to fill.
            override fun newArray(size: Int): Array<BillingProduct?> = arrayOfNulls(size)
        }
    }
}
