/*
 * Body for updatePresetMessage, pairing the user id with the new text.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class PresetMessageRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("message") val message: String
)
