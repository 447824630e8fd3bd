package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to collect SMTP host with default value.
 */
class SmtpHostCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key becomes "", so downstream never receives null for the host.
        val host = value[LocalDataSource.SMTP_HOST_KEY] ?: ""
        downstream.emit(host)
    }
}
