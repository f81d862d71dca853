/*
 * Gson-mapped reply saying whether access is granted and carrying the related TvodSkus product.
 */
package com.valrebex.player.ott.models.response

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.tvod.TvodSkus

data class TvodAccessResponse(
    @SerializedName("has_access") val hasAccess: Boolean?,
    @SerializedName("product") val tvodSkus: TvodSkus?
)
