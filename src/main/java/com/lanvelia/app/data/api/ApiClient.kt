package com.lanvelia.app.data.api

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Extension property for DataStore
val Context.serverDataStore: DataStore<Preferences> by preferencesDataStore(name = "server_config")
