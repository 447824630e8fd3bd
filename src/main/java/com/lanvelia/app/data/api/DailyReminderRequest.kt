/*
 * Request body for updateDailyReminder; Gson writes user_id and enabled.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class DailyReminderRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("enabled") val enabled: Boolean
)
