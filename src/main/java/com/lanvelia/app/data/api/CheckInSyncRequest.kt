package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

// Check-in sync request
data class CheckInSyncRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("note") val note: String? = null,
    @SerializedName("check_in_count") val checkInCount: Int = 0
)
