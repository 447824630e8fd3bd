/*
 * Reply to both daily reminder calls, read by Gson from daily_reminder.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class DailyReminderResponse(
    @SerializedName("daily_reminder") val dailyReminder: Boolean
)
