/*
 * Reply to both login and verifyCode, giving the user_id that the per-user endpoints take.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("message") val message: String,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("email") val email: String,
    @SerializedName("check_in_count") val checkInCount: Int = 0
)
