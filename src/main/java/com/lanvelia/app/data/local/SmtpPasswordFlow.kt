package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to implement Flow interface for SMTP password.
 */
class SmtpPasswordFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own upstream collection and passes every Preferences
        // snapshot through SmtpPasswordCollector.
        upstream.collect(SmtpPasswordCollector(collector))
    }
}
