/*
 * Holds a TVOD product's access answer and writes it to a Parcel field by field, so it can travel
 * in a Bundle, such as the purchase dialog's arguments. The CREATOR rebuilds it by reading the
 * same fields back in the same order.
 */
package tv.vhx.ui.access

import android.os.Parcel
import android.os.Parcelable
import tv.vhx.billing.BillingProduct

/**
 * What the user may do with a TVOD product: watch it ([hasAccess]), or buy or rent it in the app
 * through the store products [buyInApp] / [rentInApp]. [loadError] tells that the answer could not
 * be loaded.
 */
class TvodAccessInfo(
    val productId: Long,
    val hasAccess: Boolean = false,
    val label: String? = null,
    val buyInApp: BillingProduct? = null,
    val rentInApp: BillingProduct? = null,
    val rentDurationInDays: Int = 0,
    val loadError: Throwable? = null
) : Parcelable {

    /**
     * True only when there is no access and at least one store product exists; for example,
     * hasAccess false, buyInApp null and rentInApp set gives true.
     */
    val availableToPurchase: Boolean
        get() = !hasAccess && (buyInApp != null || rentInApp != null)

    /**
     * The write order must match createFromParcel exactly. The Boolean is written as 1 or 0, and
     * the error is written as a Serializable, which every Throwable is.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(productId)
        parcel.writeInt(if (hasAccess) 1 else 0)
        parcel.writeString(label)
        parcel.writeParcelable(buyInApp, flags)
        parcel.writeParcelable(rentInApp, flags)
        parcel.writeInt(rentDurationInDays)
        parcel.writeSerializable(loadError)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TvodAccessInfo> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(parcel: Parcel) = TvodAccessInfo(
                productId = parcel.readLong(),
                hasAccess = parcel.readInt() == 1,
                label = parcel.readString(),
                buyInApp = parcel.readParcelable(BillingProduct::class.java.classLoader),
                rentInApp = parcel.readParcelable(BillingProduct::class.java.classLoader),
                rentDurationInDays = parcel.readInt(),
                loadError = parcel.readSerializable() as Throwable?
            )

            override fun newArray(size: Int): Array<TvodAccessInfo?> = arrayOfNulls(size)
        }
    }
}
