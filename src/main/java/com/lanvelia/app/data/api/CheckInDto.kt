/*
 * One check-in mapped by Gson; timestamp stays an unparsed string and note may be null.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class CheckInDto(
    @SerializedName("id") val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("note") val note: String?
)
