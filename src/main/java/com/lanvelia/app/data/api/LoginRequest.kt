/*
 * JSON body of the login call: the e-mail and password under their Gson key names.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
