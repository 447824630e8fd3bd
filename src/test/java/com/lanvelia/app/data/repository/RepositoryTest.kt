/*
 * Checks that Repository keeps check-ins, contacts and settings in the device-local store rather
 * than in the instance. One test writes through one Repository and reads through a new one. The
 * other checks getCheckInForToday against an empty store, an old record and a current one. Each
 * test opens a fresh data folder, so it starts empty.
 */
package com.lanvelia.app.data.repository

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.lanvelia.app.data.model.CheckInRecord
import com.lanvelia.app.data.model.Contact
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The device-local store, through Repository as the status service uses it. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lanvelia.app.data.model"])
class RepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun valuesWrittenThroughOneRepositoryAreReadBackThroughAnother() = runBlocking {
        val writer = Repository(context)
        val mother = Contact(id = 1, name = "妈妈", phone = "123", email = "m@test.cn")
        writer.insertCheckIn(CheckInRecord(id = 7, timestamp = 1000))
        writer.insertContact(mother)
        writer.insertContact(mother.copy(id = 2, name = "爸爸"))
        writer.updateContact(mother.copy(phone = "456"))
        // The deleted copy keeps the name 妈妈 while stored contact 2 is 爸爸, yet contact 2 is
        // expected gone, so deletion is matched by id.
        writer.deleteContact(mother.copy(id = 2))
        writer.setPresetMessage("请联系我")
        writer.setGracePeriod(5, 30)
        writer.setSmtpConfig("smtp.test.cn", 465, "me", "pw", "SSL")

        val reader = Repository(context)
        assertEquals(listOf(CheckInRecord(id = 7, timestamp = 1000)), reader.allCheckIns.first())
        // Contact 1, with its updated phone, is the only one left.
        assertEquals(listOf(mother.copy(phone = "456")), reader.allContacts.first())
        assertEquals("请联系我", reader.presetMessage.first())
        assertEquals(5 to 30, reader.gracePeriodHours.first() to reader.gracePeriodMinutes.first())
        assertEquals(
            listOf<Any>("smtp.test.cn", 465, "me", "pw", "SSL"),
            listOf(reader.smtpHost.first(), reader.smtpPort.first(), reader.smtpUsername.first(), reader.smtpPassword.first(), reader.smtpSecurity.first())
        )
    }

    @Test fun checkInForTodayIsTodaysRecordOrNull() = runBlocking {
        val repository = Repository(context)
        // An empty store gives null.
        assertNull(repository.getCheckInForToday())
        // A record two days old (172,800,000 ms back) must not count as today.
        repository.insertCheckIn(CheckInRecord(id = 1, timestamp = System.currentTimeMillis() - 2 * 86_400_000L))
        assertNull(repository.getCheckInForToday())
        // The model's defaults read Robolectric's clock (its package is instrumented), which stands
        // still: today's record is stored in the millisecond it was made and read a millisecond later.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val today = CheckInRecord(id = 2)
        repository.insertCheckIn(today)
        SystemClock.sleep(1)
        // The whole record, default timestamp included, must come back equal.
        assertEquals(today, repository.getCheckInForToday())
    }
}
