package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class to collect grace period hours with default value.
 */
class GracePeriodHoursCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields 24, and every snapshot emits, even when this key is unchanged.
        val hours = value[LocalDataSource.GRACE_PERIOD_HOURS_KEY] ?: 24
        downstream.emit(hours)
    }
}
