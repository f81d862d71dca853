/*
 * Parcelable holder for a TVOD's id, name and purchase and rental SKUs, with its parcel layout
 * written and read by hand.
 */
package tv.vhx.api.models.tvod

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TvodSkus(
        @SerializedName("id") val id: Long? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("purchase_sku") val purchaseSku: String? = null,
        @SerializedName("rental_sku") val rentalSku: String? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // A leading flag marks whether the optional id follows
        if (id == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(id)
        }
        // The read side must follow this exact order: the flag, the optional long, and then the
        // name, purchase and rental strings.
        writeString(name)
        writeString(purchaseSku)
        writeString(rentalSku)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TvodSkus> = object : Parcelable.Creator<TvodSkus> {
            // A zero flag restores a null id, and any other flag value reads the long that
            // follows.
            override fun createFromParcel(source: Parcel): TvodSkus = TvodSkus(
                    if (source.readInt() == 0) null else source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readString()
            )

            override fun newArray(size: Int): Array<TvodSkus?> = arrayOfNulls(size)
        }
    }
}
