/*
 * Pages the product's videos that match one metadata key and value. It parcels itself as just
 * those two strings, so it can be rebuilt from a screen's arguments.
 */
package tv.vhx.tv.data

import android.os.Parcel
import android.os.Parcelable
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.util.download.manager.productApiClient

/**
 * The videos that share a metadata value (a cast or crew member, a genre, a tag).
 */
class MetadataSearchVideoDataSource(val searchable: SearchableMetadata) : PagedDataSource {

    override fun load(page: Int): Single<ItemListPage<Item>> = productApiClient.searchForVideos(searchable, page)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the key and value are written, in this order. createFromParcel reads them back in
        // the same order into a SearchableMetadataImpl, so no other data of the original
        // searchable survives.
        parcel.writeString(searchable.queryKey)
        parcel.writeString(searchable.queryValue)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MetadataSearchVideoDataSource> {
            // A null string read back becomes an empty one.
            override fun createFromParcel(parcel: Parcel) =
                MetadataSearchVideoDataSource(SearchableMetadataImpl(parcel.readString().orEmpty(), parcel.readString().orEmpty()))

            override fun newArray(size: Int) = arrayOfNulls<MetadataSearchVideoDataSource>(size)
        }
    }
}
