package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.Metadata
import java.util.Date
import tv.vhx.VHXApplication
import tv.vhx.R
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.ThumbnailsImp
import tv.vhx.api.models.item.MetadataHolder

/**
 * A collection of items: a series (of seasons), a movie (with its extras), a playlist or a
 * category. JSON: `{"type": "collection", "id", "title", "description", "page_url", "site_id",
 * "created_at", "updated_at", "thumbnails": ThumbnailsImp, "collection_type": "series" | "movie" |
 * "playlist" | "category", "thumbnail_type": "default" | "square" | "vertical", "items_count",
 * "num_items_actual", "seasons_count", "videos_count", "trailer_video_id", "metadata": Metadata}`.
 */
class Collection(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("title") override var title: String? = null,
    @SerializedName("items_count") var itemsCount: Int = 0,
    @SerializedName("num_items_actual") var numItemsActual: Int = 0
) : Item, MetadataHolder {
    @SerializedName("description") override var description: String? = null
    @SerializedName("page_url") override var pageUrl: String? = null
    @SerializedName("site_id") override var siteId: Long? = null
    @SerializedName("created_at") override var createdAt: Date = Date()
    @SerializedName("updated_at") override var updatedAt: Date = Date()
    @SerializedName("thumbnails") override var thumbnails: ThumbnailsImp? = null
    /**
     * Stays PLAYLIST when the JSON leaves collection_type out.
     */
    @SerializedName("collection_type") var type: CollectionType = CollectionType.PLAYLIST
    @SerializedName("thumbnail_type") var thumbnailType: ThumbnailType? = null
    @SerializedName("seasons_count") var seasonsCount: Int = 0
    @SerializedName("videos_count") var videosCount: Int = 0
    @SerializedName("trailer_video_id") var trailerVideoId: Long? = null
    @SerializedName("metadata") override var metadata: Metadata? = null

    /**
     * A collection without a trailer gives 0, so callers test against 0 instead of null.
     */
    fun getTrailerIdOrZero(): Long = trailerVideoId ?: 0
}

/**
 * [value] is the collection_type string in the JSON.
 */
enum class CollectionType(val value: String) {
    SERIES("series"),
    MOVIE("movie"),
    PLAYLIST("playlist"),
    CATEGORY("category")
}

/**
 * How a collection's items are pictured: [aspectRatio] is width / height, [cellWidthModifier]
 * scales a browse cell's width.
 */
enum class ThumbnailType(val value: String, val aspectRatio: Float, val cellWidthModifier: Float) {
    /**
     * Cell height is width × cellWidthModifier / aspectRatio. For a base width w, VERTICAL is 0.6w
     * wide and 0.6w / (2/3) = 0.9w tall, and DEFAULT is w wide and w / 1.78 ≈ 0.56w tall.
     */
    DEFAULT("default", 16f / 9f, 1f),
    SQUARE("square", 1f, 0.75f),
    VERTICAL("vertical", 2f / 3f, 0.6f)
}

/** A collection with a page of its items. */
data class CollectionWithItems(val collection: Collection, val items: ItemListPage<out Item>)

/**
 * A null collection and a missing thumbnail_type both fall back to DEFAULT (16:9).
 */
val Collection?.thumbnailTypeOrDefault: ThumbnailType
    get() = this?.thumbnailType ?: ThumbnailType.DEFAULT

/**
 * getQuantityString chooses the plural form from seasonsCount and formats the same number into it,
 * so 1 and 3 get different wordings.
 */
fun Collection.getFormattedSeasonsText(): String =
    VHXApplication.context.resources.getQuantityString(R.plurals.collection_seasons_count, seasonsCount, seasonsCount)

/**
 * Same as the seasons text, keyed on videosCount.
 */
fun Collection.getFormattedVideosText(): String =
    VHXApplication.context.resources.getQuantityString(R.plurals.collection_videos_count, videosCount, videosCount)

/**
 * The count shown under a collection: seasons for a series that has some, else videos, else "".
 */
val Collection.formattedCount: String
    get() = when {
        // A series with 0 seasons falls through to its videos count. A collection that is not a
        // series never shows seasons.
        type == CollectionType.SERIES && seasonsCount > 0 -> getFormattedSeasonsText()
        videosCount > 0 -> getFormattedVideosText()
        else -> ""
    }
