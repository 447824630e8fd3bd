/*
 * JSON body that pairs an e-mail with the code the server sent to that address.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class VerifyCodeRequest(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String
)
