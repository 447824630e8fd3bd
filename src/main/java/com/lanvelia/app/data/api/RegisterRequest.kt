/*
 * JSON body that starts registration, with the same fields and keys as the login body.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
