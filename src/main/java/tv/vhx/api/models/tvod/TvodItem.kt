/*
 * Join row linking a TVOD to one item, where the composite key keeps each TVOD and item pair
 * unique and the type defaults to video.
 */
package tv.vhx.api.models.tvod

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "tvod_items", primaryKeys = ["tvod_id", "item_id"])
data class TvodItem(@ColumnInfo(name = "tvod_id") val tvodId: Long, @ColumnInfo(name = "item_id") val itemId: Long, @ColumnInfo(name = "item_type") val itemType: String = VIDEO) {
    companion object {
        const val VIDEO = "video"
    }
}
