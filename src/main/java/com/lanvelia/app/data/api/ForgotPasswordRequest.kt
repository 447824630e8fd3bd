/*
 * JSON body that carries only the e-mail a password-reset code is sent to.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class ForgotPasswordRequest(
    @SerializedName("email") val email: String
)
