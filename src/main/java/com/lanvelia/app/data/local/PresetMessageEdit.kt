/*
 * Preferences edit callback that overwrites the stored preset message; an empty string is stored
 * as it is, not removed.
 */
package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class PresetMessageEdit(
    private val message: String
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalDataSource.PRESET_MESSAGE_KEY] = message
    }
}
