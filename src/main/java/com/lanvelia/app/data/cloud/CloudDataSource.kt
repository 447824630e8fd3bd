/*
 * Wraps the remote check-in service behind suspend calls for check-ins, emergency contacts, grace
 * period, preset message, daily reminder, statistics and account deletion. Most calls read the
 * current user id from the ApiClient's userId flow, get an API instance, send one request and turn
 * the response's isSuccessful flag and body() into a domain model, a Boolean or a built-in
 * default. deleteContact is the exception and skips the user id. The class keeps no state besides
 * apiClient, so calls are independent and need no set order. They do all depend on the userId flow
 * emitting a value.
 */
package com.lanvelia.app.data.cloud

import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.data.api.CheckInRequest
import com.lanvelia.app.data.api.ContactCreateRequest
import com.lanvelia.app.data.api.DailyReminderRequest
import com.lanvelia.app.data.api.GracePeriodRequest
import com.lanvelia.app.data.api.PresetMessageRequest
import com.lanvelia.app.data.api.LanveLiaApi
import com.lanvelia.app.data.model.CheckInRecord
import com.lanvelia.app.data.model.Contact
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Every public call catches all exceptions but cancellation, which it rethrows, and maps failures to a
 * default (empty list, 0, false, or the fallback settings), so callers cannot tell "nothing stored"
 * from "request failed".
 */
class CloudDataSource(
    private val apiClient: ApiClient
) {
    /**
     * A new API instance is requested from apiClient on every operation, so nothing is cached here
     * between calls.
     */
    private suspend fun getApi(): LanveLiaApi {
        return apiClient.createApi()
    }

    /**
     * Suspends until the userId flow emits and takes only that first value. If the flow completes
     * without emitting, first() throws NoSuchElementException, which each public caller catches
     * and turns into its default.
     */
    private suspend fun getUserId(): Int {
        return apiClient.userId.first()
    }

    // ===== Check-in Operations =====

    suspend fun getCheckIns(): List<CheckInRecord> {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.getCheckIns(userId)
            if (response.isSuccessful) {
                // A missing body and a missing checkIns list both give an empty list. Each DTO id
                // is widened to Long, and a null note becomes "". The timestamp goes through
                // parseDateToLong, so a malformed one shows up as the current time instead of
                // dropping the record.
                response.body()?.checkIns?.map { dto ->
                    CheckInRecord(
                        id = dto.id.toLong(),
                        timestamp = parseDateToLong(dto.timestamp),
                        note = dto.note ?: ""
                    )
                } ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine actually stops, instead of being reported
            // as an empty result like other failures.
            if (e is CancellationException) throw e
            e.printStackTrace()
            emptyList()
        }
    }

    suspend fun addCheckIn(note: String = ""): Boolean {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.checkIn(CheckInRequest(userId, note))
            // The result reflects only the HTTP status. Any response body is ignored.
            response.isSuccessful
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            false
        }
    }

    suspend fun getCheckInCount(): Int {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.getCheckInCount(userId)
            if (response.isSuccessful) {
                // A successful response with no body or no count reads as 0, the same as a
                // failure.
                response.body()?.checkInCount ?: 0
            } else {
                0
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            0
        }
    }

    // ===== Emergency Contacts Operations =====

    suspend fun getContacts(): List<Contact> {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.getContacts(userId)
            if (response.isSuccessful) {
                // A null phone is stored as "", but email is passed through unchanged and may stay
                // null.
                response.body()?.contacts?.map { dto ->
                    Contact(
                        id = dto.id.toLong(),
                        name = dto.name,
                        phone = dto.phone ?: "",
                        email = dto.email
                    )
                } ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            emptyList()
        }
    }

    suspend fun addContact(contact: Contact): Boolean {
        return try {
            val userId = getUserId()
            val api = getApi()
            // The arguments are positional: userId, name, email, phone. They must match the
            // request constructor's parameter order, or email and phone would be swapped without
            // any error.
            val response = api.createContact(
                ContactCreateRequest(
                    userId,
                    contact.name,
                    contact.email,
                    contact.phone
                )
            )
            response.isSuccessful
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            false
        }
    }

    /**
     * This is the only operation that does not read the user id. It deletes by contact id alone,
     * and takes an Int while Contact.id is a Long, so callers must convert.
     */
    suspend fun deleteContact(contactId: Int): Boolean {
        return try {
            val api = getApi()
            val response = api.deleteContact(contactId)
            response.isSuccessful
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            false
        }
    }

    // ===== Grace Period Operations =====

    suspend fun getGracePeriod(): Pair<Int, Int> {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.getGracePeriod(userId)
            if (response.isSuccessful) {
                // The fallback of 24 hours 0 minutes is returned for a missing body, a non-success
                // status or an exception. For example, a 500 response yields Pair(24, 0), so
                // callers cannot tell it apart from a stored 24h setting.
                response.body()?.let { Pair(it.hours, it.minutes) } ?: Pair(24, 0)
            } else {
                Pair(24, 0)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            Pair(24, 0)
        }
    }

    suspend fun setGracePeriod(hours: Int, minutes: Int): Boolean {
        return try {
            val userId = getUserId()
            val api = getApi()
            // hours and minutes are sent exactly as given, with no range check here.
            val response = api.updateGracePeriod(
                GracePeriodRequest(userId, hours, minutes)
            )
            response.isSuccessful
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            false
        }
    }

    // ===== Statistics Operations =====

    suspend fun getUserStats(): Map<String, Any> {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.getUserStats(userId)
            if (response.isSuccessful) {
                val stats = response.body()
                // Each entry falls back separately, so a body with only some fields set gives a
                // mix of server and default values. Values are typed Any, so readers must cast:
                // the counts and grace fields are Int, last_check_in and preset_message are
                // String, and daily_reminder is Boolean.
                mapOf(
                    "check_in_count" to (stats?.checkInCount ?: 0),
                    "consecutive_days" to (stats?.consecutiveDays ?: 0),
                    "last_check_in" to (stats?.lastCheckIn ?: ""),
                    "grace_period_hours" to (stats?.gracePeriodHours ?: 24),
                    "grace_period_minutes" to (stats?.gracePeriodMinutes ?: 0),
                    "preset_message" to (stats?.presetMessage ?: "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。"),
                    "daily_reminder" to (stats?.dailyReminder ?: true)
                )
            } else {
                // These defaults match the per-field fallbacks above and the ones in
                // getGracePeriod, getPresetMessage and getDailyReminder. All copies must change
                // together, or different screens will show different defaults.
                mapOf(
                    "check_in_count" to 0,
                    "consecutive_days" to 0,
                    "last_check_in" to "",
                    "grace_period_hours" to 24,
                    "grace_period_minutes" to 0,
                    "preset_message" to "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。",
                    "daily_reminder" to true
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            mapOf(
                "check_in_count" to 0,
                "consecutive_days" to 0,
                "last_check_in" to "",
                "grace_period_hours" to 24,
                "grace_period_minutes" to 0,
                "preset_message" to "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。",
                "daily_reminder" to true
            )
        }
    }

    // ===== Settings Operations =====

    suspend fun getPresetMessage(): String {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.getPresetMessage(userId)
            if (response.isSuccessful) {
                // The built-in message text here is the same literal used in getUserStats,
                // returned on a missing field, a failed status or an exception.
                response.body()?.presetMessage ?: "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。"
            } else {
                "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。"
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。"
        }
    }

    suspend fun setPresetMessage(message: String): Boolean {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.updatePresetMessage(
                PresetMessageRequest(userId, message)
            )
            response.isSuccessful
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            false
        }
    }

    suspend fun getDailyReminder(): Boolean {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.getDailyReminder(userId)
            if (response.isSuccessful) {
                // The reminder defaults to enabled, so any failure reports true.
                response.body()?.dailyReminder ?: true
            } else {
                true
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            true
        }
    }

    suspend fun setDailyReminder(enabled: Boolean): Boolean {
        return try {
            val userId = getUserId()
            val api = getApi()
            val response = api.updateDailyReminder(
                DailyReminderRequest(userId, enabled)
            )
            // Success is judged by status code only, as with the other setters.
            response.isSuccessful
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            false
        }
    }

    // ===== Account Operations =====

    suspend fun deleteAccount(): Boolean {
        return try {
            val userId = getUserId()
            val api = getApi()
            // Deletes using only the user id read from the flow. A false result can mean a failed
            // request as well as a rejected one.
            val response = api.deleteAccount(userId)
            response.isSuccessful
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.printStackTrace()
            false
        }
    }

    // ===== Helper Functions =====

    private fun parseDateToLong(dateString: String): Long {
        return try {
            // A new formatter is built per call, so no instance is shared between concurrent
            // coroutines. It parses with the device's default locale and time zone, so the same
            // string maps to different epoch millis on devices in different zones.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // A string not in year-month-day hour:minute:second form throws a ParseException,
            // which falls through to the catch and becomes the current time. The null check covers
            // parse returning null.
            format.parse(dateString)?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }
}
