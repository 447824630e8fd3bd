/*
 * List of check-ins with a total under check_in_count, mapped by Gson.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class CheckInsResponse(
    @SerializedName("check_ins") val checkIns: List<CheckInDto>,
    @SerializedName("check_in_count") val checkInCount: Int = 0
)
