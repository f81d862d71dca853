package tv.vhx.util

import com.google.gson.annotations.SerializedName
import tv.vhx.api.MarketingOptInDefault
import tv.vhx.api.SegmentSettingsResponse

/** The site's settings served by the API (v1/sites/{siteId}/configuration). */
data class SiteConfiguration(
    @SerializedName("sso_enabled") val ssoEnabled: Boolean = false,
    @SerializedName("marketing_opt_in") val marketingOptIn: MarketingOptInDefault? = null,
    @SerializedName("segment") val segment: SegmentSettingsResponse? = null
)
