/*
 * Maps each preferences snapshot from the upstream flow to the contact list decoded from the JSON
 * under the contacts key, or an empty list when nothing is stored.
 */
package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvelia.app.data.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContactsFlow(
    private val upstream: Flow<Preferences>
) : Flow<List<Contact>> {
    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        // The list is decoded and emitted again for every snapshot the upstream emits, even if the
        // contacts key itself did not change.
        upstream.collect { prefs ->
            val jsonStr = prefs[LocalDataSource.CONTACTS_KEY]
            collector.emit(
                jsonStr?.let {
                    LocalDataSource.json.decodeFromString<List<Contact>?>(it)
                } ?: emptyList()
            )
        }
    }
}
