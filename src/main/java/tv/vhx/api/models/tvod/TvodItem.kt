package tv.vhx.api.models.tvod

/**
 * The item type defaults to video when none is given.
 */
data class TvodItem(val tvodId: Long, val itemId: Long, val itemType: String = VIDEO) {
    companion object {
        const val VIDEO = "video"
    }
}
