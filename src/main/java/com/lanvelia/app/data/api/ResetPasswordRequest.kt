/*
 * JSON body that finishes a reset; the Kotlin field newPassword is sent under the key
 * new_password.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("new_password") val newPassword: String
)
