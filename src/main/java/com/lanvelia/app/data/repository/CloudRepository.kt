/*
 * Exposes cloud-backed account data through suspend calls that each delegate unchanged to a
 * CloudDataSource, plus login-state flows and calls taken straight from an ApiClient. The data
 * source is built on the same ApiClient instance whose userId, userEmail, baseUrl and isLoggedIn
 * flows are re-exposed here. Callers get results only as the return values of these calls; nothing
 * is cached in this class.
 */
package com.lanvelia.app.data.repository

import android.content.Context
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.data.cloud.CloudDataSource
import com.lanvelia.app.data.model.CheckInRecord
import com.lanvelia.app.data.model.Contact
import kotlinx.coroutines.flow.Flow

/**
 * Each instance constructs its own ApiClient and data source; CheckInWorker, for example, creates
 * a fresh one on every run.
 */
class CloudRepository(context: Context) {
    private val apiClient = ApiClient(context)
    /**
     * Must stay below apiClient: property initializers run in declaration order, so moving it up
     * would pass an uninitialized client.
     */
    private val cloudDataSource = CloudDataSource(apiClient)

    val userId: Flow<Int?> = apiClient.userId
    val userEmail: Flow<String?> = apiClient.userEmail
    val baseUrl: Flow<String> = apiClient.baseUrl

    suspend fun setBaseUrl(url: String) = apiClient.setBaseUrl(url)

    suspend fun getCheckIns(): List<CheckInRecord> =
        cloudDataSource.getCheckIns()

    /**
     * With no argument, an empty note is passed to addCheckIn.
     */
    suspend fun insertCheckIn(note: String = ""): Boolean =
        cloudDataSource.addCheckIn(note)

    suspend fun getCheckInCount(): Int =
        cloudDataSource.getCheckInCount()

    suspend fun getContacts(): List<Contact> =
        cloudDataSource.getContacts()

    suspend fun insertContact(contact: Contact): Boolean =
        cloudDataSource.addContact(contact)

    suspend fun deleteContact(contactId: Int): Boolean =
        cloudDataSource.deleteContact(contactId)

    /**
     * Hours come first and minutes second, which is how CheckInWorker reads the pair.
     */
    suspend fun getGracePeriod(): Pair<Int, Int> =
        cloudDataSource.getGracePeriod()

    suspend fun setGracePeriod(hours: Int, minutes: Int): Boolean =
        cloudDataSource.setGracePeriod(hours, minutes)

    suspend fun getPresetMessage(): String =
        cloudDataSource.getPresetMessage()

    suspend fun setPresetMessage(message: String): Boolean =
        cloudDataSource.setPresetMessage(message)

    suspend fun getDailyReminder(): Boolean =
        cloudDataSource.getDailyReminder()

    suspend fun setDailyReminder(enabled: Boolean): Boolean =
        cloudDataSource.setDailyReminder(enabled)

    suspend fun deleteAccount(): Boolean =
        cloudDataSource.deleteAccount()

    /**
     * CheckInWorker reads the "last_check_in" entry of this map as a String.
     */
    suspend fun getUserStats(): Map<String, Any> =
        cloudDataSource.getUserStats()

    suspend fun saveLoginState(userId: Int, email: String) =
        apiClient.saveLoginState(userId, email)

    suspend fun clearLoginState() =
        apiClient.clearLoginState()

    val isLoggedIn: Flow<Boolean> =
        apiClient.isLoggedIn

}
