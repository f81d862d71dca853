package tv.vhx.api.models.item

import androidx.core.text.HtmlCompat
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Metadata
import tv.vhx.VHXApplication
import tv.vhx.api.models.Product
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.util.Branded

/**
 * An item that carries [Metadata] (videos and collections).
 */
interface MetadataHolder {
    /**
     * Null when the API sends no metadata.
     */
    val metadata: Metadata?
}

/** The description as the API sends it (it may hold HTML). */
val Item.descriptionHtml: String?
    get() = description

/** The description with its HTML tags removed, or "" when there is none. */
val Item.descriptionPlainText: String
    get() = description?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim() }.orEmpty()

/**
 * The property's JVM getter is already getDescriptionPlainText, so this function needs another JVM
 * name to avoid a signature clash.
 */
@JvmName("descriptionAsPlainText")
fun Item.getDescriptionPlainText(): String = descriptionPlainText

/**
 * Sizes are tried in the order medium, large, source, small, and the first one that is not blank
 * wins. The result is null when all are blank or there is no thumbnail.
 */
private fun Thumbnail?.urlOrNull(): String? =
    this?.let { listOf(it.medium, it.large, it.source, it.small) }?.firstOrNull { !it.isNullOrBlank() }

/** The 16:9 image, or "" when there is none. */
val Item.listThumbnailOrBlank: String
    get() = thumbnails?.aspectRatio16by9.urlOrNull().orEmpty()

/**
 * Renamed for the JVM because the property getter already has this function's name.
 */
@JvmName("listThumbnail")
fun Item.getListThumbnailOrBlank(): String = listThumbnailOrBlank

/** The 1:1 image, else the 16:9 one, else "". */
val Item.squareThumbnailOrBlank: String
    get() = thumbnails?.aspectRatio1by1.urlOrNull() ?: listThumbnailOrBlank

/**
 * Renamed for the JVM because the property getter already has this function's name.
 */
@JvmName("squareThumbnail")
fun Item.getSquareThumbnailOrBlank(): String = squareThumbnailOrBlank

/** The 2:3 image, else the 16:9 one, else "". */
val Item.verticalThumbnailOrBlank: String
    get() = thumbnails?.aspectRatio2by3.urlOrNull() ?: listThumbnailOrBlank

/**
 * Renamed for the JVM because the property getter already has this function's name.
 */
@JvmName("verticalThumbnail")
fun Item.getVerticalThumbnailOrBlank(): String = verticalThumbnailOrBlank

/** The tall 16:14 image of a featured cell, or null when the item has none. */
val Item.fullTakeoverThumbnail: String?
    get() = thumbnails?.aspectRatio16by14?.let { it.large ?: it.source ?: it.medium }?.takeIf { it.isNotBlank() }

/** A video marked free; every other item is not. */
fun Item.isFree(): Boolean = (this as? OttVideo)?.isFree == true

/**
 * A product is locked until it is bought or rented; anything else until the user subscribes,
 * unless the item or the whole site is free.
 */
val Item.isLocked: Boolean
    get() = when (this) {
        is Product -> !VHXApplication.preferences.isUnlocked(id)
        else -> !isFree() && !Branded.isFree() && VHXApplication.preferences.subscriptionStatus == SubscriptionStatus.NONE
    }

/**
 * The property getter compiles to isLocked(), so this function needs a different JVM name.
 */
@JvmName("locked")
fun Item.isLocked(): Boolean = isLocked
