package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import java.util.Date

/**
 * A downloadable extra of a product (a PDF, a bonus file). JSON: the [Item] keys plus
 * `"type": "extra"`, `"download_url"` (answered by a redirect to the file).
 */
class ExtraFile : Item {
    /**
     * Keys absent from the JSON keep these defaults: id 0, dates set to the moment of parsing.
     */
    @SerializedName("id") override var id: Long = 0
    @SerializedName("created_at") override var createdAt: Date = Date()
    @SerializedName("updated_at") override var updatedAt: Date = Date()
    @SerializedName("description") override var description: String? = null
    @SerializedName("title") override var title: String? = null
    @SerializedName("page_url") override var pageUrl: String? = null
    @SerializedName("thumbnails") override var thumbnails: ThumbnailsImp? = null
    @SerializedName("site_id") override var siteId: Long? = null
    /**
     * Empty when the JSON has no download_url.
     */
    @SerializedName("download_url") var downloadUrl: String = ""
}
