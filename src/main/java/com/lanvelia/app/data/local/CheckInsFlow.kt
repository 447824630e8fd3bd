/*
 * Maps each preferences snapshot from the upstream flow to the list of check-in records decoded
 * from the JSON string under the check-ins key, emitting an empty list when that key is absent.
 */
package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvelia.app.data.model.CheckInRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 签到流（JSON）
 */
internal class CheckInsFlow(
    private val upstream: Flow<Preferences>
) : Flow<List<CheckInRecord>> {
    override suspend fun collect(collector: FlowCollector<List<CheckInRecord>>) {
        upstream.collect { prefs ->
            val jsonStr = prefs[LocalDataSource.CHECK_INS_KEY]
            collector.emit(
                jsonStr?.let {
                    // Decoding as a nullable list lets a stored JSON null fall back to the empty
                    // list through the elvis below.
                    LocalDataSource.json.decodeFromString<List<CheckInRecord>?>(it)
                } ?: emptyList()
            )
        }
    }
}
