package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to implement Flow interface for SMTP host.
 */
class SmtpHostFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call runs upstream anew and emits one host value per Preferences snapshot.
        upstream.collect(SmtpHostCollector(collector))
    }
}
