/*
 * Reply to getPresetMessage, holding the text that Gson reads from preset_message.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class PresetMessageResponse(
    @SerializedName("preset_message") val presetMessage: String
)
