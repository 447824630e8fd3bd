package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to implement Flow interface for SMTP port.
 */
class SmtpPortFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Upstream is collected once per call, and each snapshot emits one port value downstream.
        upstream.collect(SmtpPortCollector(collector))
    }
}
