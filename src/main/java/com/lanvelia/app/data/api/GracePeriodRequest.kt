/*
 * Body for updateGracePeriod, giving the user id and the period as separate hours and minutes.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class GracePeriodRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("hours") val hours: Int,
    @SerializedName("minutes") val minutes: Int
)
