package com.valrebex.player.ott.models

import java.util.Date

/**
 * Anything the API lists: a video, a collection, a product (TVOD) or an extra file.
 */
interface Item {
    val id: Long
    val createdAt: Date
    val updatedAt: Date
    /**
     * Nullable fields may be absent from the JSON; id and both dates are required.
     */
    val description: String?
    val title: String?
    val pageUrl: String?
    val thumbnails: Thumbnails?
    val siteId: Long?
}
