package com.lanvelia.app

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Robolectric's test application (found by its name), made anew for each test: the androidx.startup
 * provider does not run under Robolectric, so WorkManager's test instance is set up before
 * LanveLiaApp.onCreate; and the app's DataStore singletons are dropped, so that each test opens
 * them in its own fresh data folder.
 */
class TestLanveLiaApp : LanveLiaApp() {
    override fun onCreate() {
        for ((file, property) in listOf("data.api.ApiClientKt" to "serverDataStore", "data.local.LocalDataSourceKt" to "localDataStore")) {
            val delegate = Class.forName("com.lanvelia.app.$file").getDeclaredField("$property\$delegate")
                .apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        super.onCreate()
    }
}
