package com.valrebex.player.ott.models

/**
 * The images of an item, one [Thumbnail] per aspect ratio.
 */
interface Thumbnails {
    /**
     * Any ratio may be null, and each size URL of a Thumbnail may be null too.
     */
    val aspectRatio16by9: Thumbnail?
    val aspectRatio1by1: Thumbnail?
    val aspectRatio2by3: Thumbnail?
    val aspectRatio16by6: Thumbnail?
    val aspectRatio16by14: Thumbnail?
}

/**
 * One image in several sizes; JSON `{"small", "medium", "large", "source", "blurred"}` (URLs).
 */
data class Thumbnail(
    val small: String? = null,
    val medium: String? = null,
    val large: String? = null,
    val source: String? = null,
    val blurred: String? = null
)
