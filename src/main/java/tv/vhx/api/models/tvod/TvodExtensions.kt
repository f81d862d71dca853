/*
 * Builds an item-count label that is empty for zero or negative counts, singular for one and
 * plural otherwise, with the count filled into the template.
 */
package tv.vhx.api.models.tvod

import tv.vhx.R
import tv.vhx.VHXApplication

internal val Tvod.formattedCount: String
    get() = if (itemsCount > 0) formattedItemsText else ""

@JvmName("formattedCountText")
fun Tvod.getFormattedCount(): String = formattedCount

private val Tvod.formattedItemsText: String
    get() {
        val template = if (itemsCount == 1) VHXApplication.getString(R.string.general_item_detail_item_text)
        else VHXApplication.getString(R.string.general_item_detail_item_plural_text)
        return template.format(itemsCount)
    }
