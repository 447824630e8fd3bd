/*
 * Gives the app local storage for check-ins, contacts, the preset message, the grace period and
 * SMTP settings, with a LocalDataSource behind every flow and setter. Reads are flows that callers
 * collect, and writes are suspend calls. getCheckInForToday takes one snapshot of the check-in
 * flow instead of observing it.
 */
package com.lanvelia.app.data.repository

import android.content.Context
import com.lanvelia.app.data.local.LocalDataSource
import com.lanvelia.app.data.model.CheckInRecord
import com.lanvelia.app.data.model.Contact
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class Repository(context: Context) {

    /**
     * This is the only backing store; every property and function below goes through it.
     */
    private val localDataSource = LocalDataSource(context)

    val allCheckIns: Flow<List<CheckInRecord>> = localDataSource.checkIns
    val allContacts: Flow<List<Contact>> = localDataSource.contacts
    val presetMessage: Flow<String> = localDataSource.presetMessage
    /**
     * Hours and minutes are read as separate flows but written together through setGracePeriod.
     */
    val gracePeriodHours: Flow<Int> = localDataSource.gracePeriodHours
    val gracePeriodMinutes: Flow<Int> = localDataSource.gracePeriodMinutes

    /**
     * The five SMTP values are read separately but written together through setSmtpConfig.
     */
    val smtpHost: Flow<String> = localDataSource.smtpHost
    val smtpPort: Flow<Int> = localDataSource.smtpPort
    val smtpUsername: Flow<String> = localDataSource.smtpUsername
    val smtpPassword: Flow<String> = localDataSource.smtpPassword
    val smtpSecurity: Flow<String> = localDataSource.smtpSecurity

    suspend fun insertCheckIn(checkIn: CheckInRecord) = localDataSource.addCheckIn(checkIn)

    suspend fun getCheckInForToday(): CheckInRecord? {
        // Bounds of the current day; the stored check-in that falls inside them is returned.
        val calendar = Calendar.getInstance()
        // Zeroing every field below the day moves the calendar to local midnight in the default
        // time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startOfDay = calendar.timeInMillis
        // Calendar arithmetic handles month ends, so 31 January 00:00 becomes 1 February 00:00.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val endOfDay = calendar.timeInMillis
        // first() takes the current list once. until excludes endOfDay, so a check-in at exactly
        // the next midnight counts for the next day. find returns the earliest match in list
        // order, or null when there is none.
        return allCheckIns.first().find { it.timestamp in startOfDay until endOfDay }
    }

    suspend fun insertContact(contact: Contact) = localDataSource.addContact(contact)

    suspend fun updateContact(contact: Contact) = localDataSource.updateContact(contact)

    suspend fun deleteContact(contact: Contact) = localDataSource.deleteContact(contact)

    suspend fun setPresetMessage(message: String) = localDataSource.setPresetMessage(message)

    suspend fun setGracePeriod(hours: Int, minutes: Int) = localDataSource.setGracePeriod(hours, minutes)

    /**
     * All five fields are written in one call, so changing one still means passing the other four.
     */
    suspend fun setSmtpConfig(host: String, port: Int, username: String, password: String, security: String) =
        localDataSource.setSmtpConfig(host, port, username, password, security)
}
