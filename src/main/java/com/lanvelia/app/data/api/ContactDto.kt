/*
 * Stored contact as Gson maps it; unlike the create request, phone here may be null.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactDto(
    @SerializedName("id") val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("email") val email: String,
    @SerializedName("phone") val phone: String?
)
