/*
 * Gson-mapped body that holds only a count under check_in_count.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class CheckInCountResponse(
    @SerializedName("check_in_count") val checkInCount: Int
)
