package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A user's comment on a video. JSON `{"id", "content", "created_at", "customer_id", "customer_name"}`.
 */
class Comment(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("content") val content: String = "",
    @SerializedName("created_at") val createdAt: Date = Date(),
    @SerializedName("customer_id") val customerId: String? = null,
    @SerializedName("customer_name") val customerName: String? = null
)
