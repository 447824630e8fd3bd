/*
 * Reply to getGracePeriod, giving the period as hours plus minutes.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class GracePeriodResponse(
    @SerializedName("hours") val hours: Int,
    @SerializedName("minutes") val minutes: Int
)
