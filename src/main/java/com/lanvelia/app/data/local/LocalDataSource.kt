/*
 * Keeps device-side data in one Preferences DataStore: check-in history, contacts, a preset
 * message, a grace period stored as separate hours and minutes, and SMTP settings. Each value is
 * read as a Flow over the store's data, and each setter runs as one edit transaction. A list
 * change decodes the current list from the snapshot being edited, changes it in memory and writes
 * the whole list back as one JSON string.
 */
package com.lanvelia.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanvelia.app.data.model.CheckInRecord
import com.lanvelia.app.data.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.Json

/**
 * Declared at top level so the delegate holds a single DataStore for the "lanvelia_local" file;
 * DataStore allows only one active instance per file.
 */
private val Context.localDataStore: DataStore<Preferences> by preferencesDataStore(name = "lanvelia_local")

/**
 * Device-local store on a Preferences DataStore of its own. Check-ins and contacts are kept as
 * JSON lists under one string key each; the other settings are plain keys.
 */
class LocalDataSource(context: Context) {

    private val dataStore = context.applicationContext.localDataStore

    companion object {
        val CHECK_INS_KEY = stringPreferencesKey("check_ins")
        val CONTACTS_KEY = stringPreferencesKey("contacts")
        val PRESET_MESSAGE_KEY = stringPreferencesKey("preset_message")
        val GRACE_PERIOD_HOURS_KEY = intPreferencesKey("grace_period_hours")
        val GRACE_PERIOD_MINUTES_KEY = intPreferencesKey("grace_period_minutes")
        val SMTP_HOST_KEY = stringPreferencesKey("smtp_host")
        val SMTP_PORT_KEY = intPreferencesKey("smtp_port")
        val SMTP_USERNAME_KEY = stringPreferencesKey("smtp_username")
        val SMTP_PASSWORD_KEY = stringPreferencesKey("smtp_password")
        val SMTP_SECURITY_KEY = stringPreferencesKey("smtp_security")
        // Every field is written: id and time defaults come from the clock, so a left-out default
        // would be read back as the reading time.
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }

    // Each property is built from dataStore.data, so it follows every later write to the store,
    // not only the first value.
    val checkIns: Flow<List<CheckInRecord>> = CheckInsFlow(dataStore.data)
    val contacts: Flow<List<Contact>> = ContactsFlow(dataStore.data)
    // Built with the flow builder, so each collector starts its own collection of the store's data
    // and hands every snapshot to PresetMessageCollector.
    val presetMessage: Flow<String> = flow { dataStore.data.collect(PresetMessageCollector(this)) }
    val gracePeriodHours: Flow<Int> = GracePeriodHoursFlow(dataStore.data)
    val gracePeriodMinutes: Flow<Int> = GracePeriodMinutesFlow(dataStore.data)
    val smtpHost: Flow<String> = SmtpHostFlow(dataStore.data)
    val smtpPort: Flow<Int> = SmtpPortFlow(dataStore.data)
    val smtpUsername: Flow<String> = SmtpUsernameFlow(dataStore.data)
    val smtpPassword: Flow<String> = SmtpPasswordFlow(dataStore.data)
    val smtpSecurity: Flow<String> = SmtpSecurityFlow(dataStore.data)

    suspend fun addCheckIn(checkIn: CheckInRecord) {
        // The current list is read from prefs, the snapshot inside this edit, not from
        // dataStore.data. DataStore runs edits one after another, so two check-ins added at once
        // both survive. The new record goes at the end, and duplicates are not checked.
        dataStore.edit { prefs ->
            prefs[CHECK_INS_KEY] = json.encodeToString(CheckInsFlow(flowOf(prefs)).first() + checkIn)
        }
    }

    // Appends without checking ids, so adding the same contact twice stores it twice.
    suspend fun addContact(contact: Contact) = editContacts { it + contact }

    // A contact whose id matches no stored entry leaves the list unchanged; it is not added.
    suspend fun updateContact(contact: Contact) =
        editContacts { list -> list.map { if (it.id == contact.id) contact else it } }

    // Removes every entry with that id, including duplicates left by addContact.
    suspend fun deleteContact(contact: Contact) = editContacts { list -> list.filter { it.id != contact.id } }

    suspend fun setPresetMessage(message: String) {
        dataStore.edit(PresetMessageEdit(message))
    }

    suspend fun setGracePeriod(hours: Int, minutes: Int) {
        dataStore.edit(GracePeriodEdit(hours, minutes))
    }

    suspend fun setSmtpConfig(host: String, port: Int, username: String, password: String, security: String) {
        dataStore.edit(SmtpConfigEdit(host, port, username, password, security))
    }

    // Stored lists are read back through their flows, so the JSON is decoded in one place.
    private suspend fun editContacts(change: (List<Contact>) -> List<Contact>) {
        // Same read-modify-write inside one edit as addCheckIn, so a change is never applied to a
        // stale list.
        dataStore.edit { prefs ->
            prefs[CONTACTS_KEY] = json.encodeToString(change(ContactsFlow(flowOf(prefs)).first()))
        }
    }
}
