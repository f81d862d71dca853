package tv.vhx.api.response

import com.google.gson.annotations.SerializedName

/**
 * The body of an API error. JSON `{"code": 5100, "message": "…", "details": {"limit": 2}}`; code
 * 5100 is the concurrent-stream limit, whose [Details.limit] is the number of streams allowed.
 */
data class ErrorResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("details") val details: Details? = null
) {
    /**
     * Null whenever details omit it. Only the code-5100 error is described as carrying it.
     */
    data class Details(@SerializedName("limit") val limit: Int? = null)
}
