package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to collect SMTP username with default value.
 */
class SmtpUsernameCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key becomes "", so downstream always gets a non-null username, repeated for
        // every snapshot.
        val username = value[LocalDataSource.SMTP_USERNAME_KEY] ?: ""
        downstream.emit(username)
    }
}
