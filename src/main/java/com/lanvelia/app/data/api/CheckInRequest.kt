/*
 * Gson body for a new check-in; note defaults to null.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class CheckInRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("note") val note: String? = null
)
