package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to collect grace period minutes with default value.
 */
class GracePeriodMinutesCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields 0, and there is one emission per snapshot, so repeated values are
        // not filtered.
        val minutes = value[LocalDataSource.GRACE_PERIOD_MINUTES_KEY] ?: 0
        downstream.emit(minutes)
    }
}
