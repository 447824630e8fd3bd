/*
 * Server message plus a check-in count, mapped by Gson.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class CheckInSyncResponse(
    @SerializedName("message") val message: String,
    @SerializedName("check_in_count") val checkInCount: Int
)
