/*
 * Collector adapter that pulls the preset message out of each preferences snapshot and forwards it
 * to a string collector.
 */
package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PresetMessageCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When no message has been saved, the built-in default text is emitted instead, so
        // downstream never receives null.
        collector.emit(
            value[LocalDataSource.PRESET_MESSAGE_KEY]
                ?: "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。"
        )
    }
}
