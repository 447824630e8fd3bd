/*
 * Keeps the server base URL and the login state in one preferences DataStore, and builds Retrofit
 * clients for LanveLiaApi against the stored URL. The four Flow properties read that store and
 * fall back to a value when a key is missing. The suspend setters write to it. createApi reads the
 * current URL once and then builds. Each build makes a fresh OkHttp client with body logging and
 * 15-second timeouts.
 */
package com.lanvelia.app.data.api

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Extension property for DataStore
val Context.serverDataStore: DataStore<Preferences> by preferencesDataStore(name = "server_config")

/**
 * Provides Retrofit instances with dynamic base URL.
 * The server URL is configurable and stored in DataStore.
 */
class ApiClient(private val context: Context) {

    companion object {
        private const val DEFAULT_BASE_URL = "http://localhost:8000"
        val BASE_URL_KEY = stringPreferencesKey("base_url")
        val USER_ID_KEY = intPreferencesKey("user_id")
        val USER_EMAIL_KEY = stringPreferencesKey("user_email")
        val IS_LOGGED_IN_KEY = booleanPreferencesKey("is_logged_in")
    }

    // Falls back to the local default until setBaseUrl stores a value, and emits again after each
    // edit.
    val baseUrl: Flow<String> = context.serverDataStore.data.map { prefs ->
        prefs[BASE_URL_KEY] ?: DEFAULT_BASE_URL
    }

    val isLoggedIn: Flow<Boolean> = context.serverDataStore.data.map { prefs ->
        prefs[IS_LOGGED_IN_KEY] ?: false
    }

    // -1 means no user, which is the same value clearLoginState writes.
    val userId: Flow<Int> = context.serverDataStore.data.map { prefs ->
        prefs[USER_ID_KEY] ?: -1
    }

    val userEmail: Flow<String> = context.serverDataStore.data.map { prefs ->
        prefs[USER_EMAIL_KEY] ?: ""
    }

    suspend fun setBaseUrl(url: String) {
        context.serverDataStore.edit { prefs ->
            prefs[BASE_URL_KEY] = url
        }
    }

    // All three keys change in one edit, so a reader never sees a user ID without the logged-in
    // flag.
    suspend fun saveLoginState(userId: Int, email: String) {
        context.serverDataStore.edit { prefs ->
            prefs[USER_ID_KEY] = userId
            prefs[USER_EMAIL_KEY] = email
            prefs[IS_LOGGED_IN_KEY] = true
        }
    }

    // Writes the same values the flows fall back to instead of removing keys, so a cleared store
    // reads like a fresh one.
    suspend fun clearLoginState() {
        context.serverDataStore.edit { prefs ->
            prefs[USER_ID_KEY] = -1
            prefs[USER_EMAIL_KEY] = ""
            prefs[IS_LOGGED_IN_KEY] = false
        }
    }

    /**
     * Create an API instance with the current base URL.
     */
    suspend fun createApi(): LanveLiaApi {
        // first() takes only the current value, so the returned API keeps this URL even if
        // setBaseUrl changes it later.
        val currentUrl = baseUrl.first()
        return buildApi(currentUrl)
    }

    /**
     * Non-suspending version that takes the base URL directly.
     */
    fun createApiSync(baseUrl: String): LanveLiaApi {
        return buildApi(baseUrl)
    }

    private fun buildApi(baseUrl: String): LanveLiaApi {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LanveLiaApi::class.java)
    }
}
