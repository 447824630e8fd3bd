package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * Plain answer of the calls that return no data; error answers carry the same "message" key.
 */
data class ApiResponse(
    @SerializedName("message") val message: String
)
