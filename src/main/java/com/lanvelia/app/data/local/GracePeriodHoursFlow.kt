package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to implement Flow interface for grace period hours.
 */
class GracePeriodHoursFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call subscribes to upstream again, so nothing is cached or shared between
        // collectors.
        upstream.collect(GracePeriodHoursCollector(collector))
    }
}
