/*
 * Reply to forgotPassword; code stays null when the JSON omits it.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class ForgotPasswordResponse(
    @SerializedName("message") val message: String,
    @SerializedName("code") val code: String? = null
)
