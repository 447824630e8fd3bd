package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to implement Flow interface for SMTP username.
 */
class SmtpUsernameFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call subscribes to upstream again and emits one username per Preferences
        // snapshot received.
        upstream.collect(SmtpUsernameCollector(collector))
    }
}
