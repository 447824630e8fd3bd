/*
 * Preferences edit callback that stores a grace period as separate hour and minute integers.
 */
package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class GracePeriodEdit(
    private val hours: Int,
    private val minutes: Int
) : suspend (MutablePreferences) -> Unit {
    /**
     * Both keys are set in the same call, so they are stored together.
     */
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalDataSource.GRACE_PERIOD_HOURS_KEY] = hours
        prefs[LocalDataSource.GRACE_PERIOD_MINUTES_KEY] = minutes
    }
}
