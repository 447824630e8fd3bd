/*
 * Gson body that adds a contact for a user; phone defaults to an empty string.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactCreateRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("email") val email: String,
    @SerializedName("phone") val phone: String = ""
)
