/*
 * Gson model reading one boolean from the JSON "default" key.
 */
package tv.vhx.api

import com.google.gson.annotations.SerializedName

data class MarketingOptInDefault(
    @SerializedName("default") val default: Boolean
)
