/*
 * Maps each preferences snapshot from the upstream flow to the stored SMTP security mode string.
 */
package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SmtpSecurityFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Readers see "TLS" until SmtpConfigEdit has written the security key.
        upstream.collect { prefs ->
            collector.emit(
                prefs[LocalDataSource.SMTP_SECURITY_KEY] ?: "TLS"
            )
        }
    }
}
