package com.lanvelia.app

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Robolectric's test application (found by its name): the androidx.startup provider does not run
 * under Robolectric, so WorkManager's test instance is set up before LanveLiaApp.onCreate.
 */
class TestLanveLiaApp : LanveLiaApp() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        super.onCreate()
    }
}
