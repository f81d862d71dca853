/*
 * Gson fills the five nullable fields from their JSON keys, and the overrides expose them under
 * the Thumbnails interface's names. Converters stores a whole instance as one JSON column. Being a
 * data class, two instances are equal when all five thumbnails are equal.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.Thumbnails

/**
 * JSON `{"aspect_ratio_16_9": Thumbnail, "aspect_ratio_1_1": …, "aspect_ratio_2_3": …,
 * "aspect_ratio_16_6": …, "aspect_ratio_16_14": …}`; each may be absent.
 */
data class ThumbnailsImp(
    @SerializedName("aspect_ratio_16_9") val thumbnail16x9: Thumbnail? = null,
    @SerializedName("aspect_ratio_1_1") val thumbnail1x1: Thumbnail? = null,
    @SerializedName("aspect_ratio_2_3") val thumbnail2x3: Thumbnail? = null,
    @SerializedName("aspect_ratio_16_6") val thumbnail16x6: Thumbnail? = null,
    @SerializedName("aspect_ratio_16_14") val thumbnail16x14: Thumbnail? = null
) : Thumbnails {
    /**
     * Each getter returns its own field as it is, with no fallback to another ratio, so an absent
     * key reads as null.
     */
    override val aspectRatio16by9: Thumbnail? get() = thumbnail16x9
    override val aspectRatio1by1: Thumbnail? get() = thumbnail1x1
    override val aspectRatio2by3: Thumbnail? get() = thumbnail2x3
    override val aspectRatio16by6: Thumbnail? get() = thumbnail16x6
    override val aspectRatio16by14: Thumbnail? get() = thumbnail16x14
}
