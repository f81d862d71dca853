/*
 * A Gson model of the user, with every field nullable and a non-null display name.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user. JSON `{"id": "42", "email": "…", "name": "…", "sso_id": "…"}`.
 */
data class Customer(
    @SerializedName("id") val id: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("sso_id") val ssoId: String? = null
) {
    /**
     * Never null: a missing name gives "".
     */
    val userName: String
        get() = name.orEmpty()
}
