/*
 * Gson model for heartbeat frequency and send-user-id settings, either of which may be null.
 */
package tv.vhx.api

import com.google.gson.annotations.SerializedName

data class SegmentSettingsResponse(
    @SerializedName("heartbeat_frequency") val heartbeatFrequency: Int?,
    @SerializedName("send_user_id") val sendUserId: Boolean?
)
