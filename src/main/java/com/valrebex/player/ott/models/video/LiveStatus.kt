package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/**
 * The state of a live event: scheduled, on air, interrupted, or over.
 */
enum class LiveStatus {
    /**
     * Gson reads a status string missing from these names as null.
     */
    @SerializedName("pending")
    PENDING,

    @SerializedName("started")
    STARTED,

    @SerializedName("disconnected")
    DISCONNECTED,

    @SerializedName("ended")
    ENDED
}
