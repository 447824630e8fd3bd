package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to collect SMTP port with default value.
 */
class SmtpPortCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key falls back to 587, and any stored value, even 0, passes through unchanged.
        val port = value[LocalDataSource.SMTP_PORT_KEY] ?: 587
        downstream.emit(port)
    }
}
