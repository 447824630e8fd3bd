package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to collect SMTP password with default value.
 */
class SmtpPasswordCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key becomes "", so downstream always gets a non-null string, emitted once per
        // snapshot.
        val password = value[LocalDataSource.SMTP_PASSWORD_KEY] ?: ""
        downstream.emit(password)
    }
}
