/*
 * Purchasable Item exposing SKU, trailer, item count and optional purchase info.
 */
package tv.vhx.api.models

import com.valrebex.player.ott.models.Item

interface Product : Item {
    val sku: String
    val trailerVideoId: Long?
    val itemsCount: Int
    val purchaseInfo: PurchaseInfo?
}
