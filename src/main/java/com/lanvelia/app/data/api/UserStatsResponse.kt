/*
 * Reply to getUserStats, bundling in one call the check-in count, consecutive_days, grace period,
 * preset message and reminder flag. The narrower endpoints return these separately. last_check_in
 * is nullable.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class UserStatsResponse(
    @SerializedName("check_in_count") val checkInCount: Int,
    @SerializedName("consecutive_days") val consecutiveDays: Int,
    @SerializedName("last_check_in") val lastCheckIn: String?,
    @SerializedName("grace_period_hours") val gracePeriodHours: Int,
    @SerializedName("grace_period_minutes") val gracePeriodMinutes: Int,
    @SerializedName("preset_message") val presetMessage: String,
    @SerializedName("daily_reminder") val dailyReminder: Boolean = true
)
