/*
 * Checks the app's notification work through Robolectric's NotificationManager shadow. The first
 * test looks at what LanveLiaApp's start leaves behind. The second drives
 * CheckInNotificationService with its start, check-in, test and stop intents, in that order, and
 * each step relies on the ones before. The third runs CheckInWorker once for each of three last
 * check-in times served by a MockWebServer. Each test gets a WorkManager that runs work
 * synchronously.
 */
package com.lanvelia.app.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanvelia.app.LanveLiaApp
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.data.repository.Repository
import com.lanvelia.app.waitUntil
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App start, the status service's actions and the periodic worker, read back from the NotificationManager. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Returns null when nothing with that id is posted.
     */
    private fun posted(id: Int): Notification? = shadowOf(manager).getNotification(id)
    /**
     * Joins the text and sub-text, so a check finds the status in either; a missing part reads as
     * "null".
     */
    private fun text(id: Int) = posted(id)?.extras?.run { "${getString(Notification.EXTRA_TEXT)} ${getString(Notification.EXTRA_SUB_TEXT)}" }

    @Test fun appStartCreatesChannelsSchedulesTheWorkerAndStartsTheService() {
        assertEquals(
            setOf(LanveLiaApp.REMINDER_CHANNEL_ID, LanveLiaApp.WARNING_CHANNEL_ID, LanveLiaApp.STATUS_CHANNEL_ID),
            manager.notificationChannels.map { it.id }.toSet()
        )
        // Unique work must hold exactly one entry, so the app's start schedules the worker once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(CheckInWorker.WORK_NAME).get().size)
        // nextStartedService takes the oldest recorded start, which must carry the start action.
        assertEquals(CheckInNotificationService.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    @Test fun statusServiceShowsTodaysStatusChecksInFromItsActionAndStops() {
        val controller = Robolectric.buildService(
            CheckInNotificationService::class.java, Intent(CheckInNotificationService.ACTION_START)
        ).create().startCommand(0, 1)
        val service = controller.get()
        // The status notification uses id 100, apart from NotificationHelper's 200 to 203.
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
        // With no check-in today, the status shows a countdown and the reminder (200) is posted as
        // well.
        waitUntil { text(100)?.contains("今日未打卡，距离预警") == true && posted(200) != null }
        assertEquals(LanveLiaApp.STATUS_CHANNEL_ID, posted(100)!!.channelId)
        assertEquals(LanveLiaApp.REMINDER_CHANNEL_ID, posted(200)!!.channelId)

        // withIntent replaces the intent for the next start command; the startId rises with each
        // call.
        controller.withIntent(Intent(CheckInNotificationService.ACTION_CHECK_IN)).startCommand(0, 2)
        waitUntil { posted(202) != null }
        // The check-in action must leave a record for today in the local store.
        assertNotNull(runBlocking { Repository(app).getCheckInForToday() })
        // The streak text is expected only after the paused main looper moves on a minute, which
        // lets delayed work posted on it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        waitUntil { text(100)?.contains("✅ 今日已打卡 - 连续存活 1 天") == true }

        controller.withIntent(Intent(CheckInNotificationService.ACTION_TEST_NOTIFICATION)).startCommand(0, 3)
        assertEquals("测试通知", posted(203)!!.extras.getString(Notification.EXTRA_TITLE))

        controller.withIntent(Intent(CheckInNotificationService.ACTION_STOP)).startCommand(0, 4)
        // The stop action must both leave the foreground and stop the service.
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }

    @Test fun workerWarnsPastTheGracePeriodRemindsInItsLastTwoHoursAndIsQuietBefore() {
        var lastCheckIn = ""
        val server = MockWebServer()
        // lastCheckIn is read as each request arrives, so each loop pass changes what the server
        // answers. Only the grace-period path for user 7 gets the 24 h answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path!!.startsWith("/api/grace-period/7")) """{"hours":24,"minutes":0}"""
                else """{"check_in_count":1,"consecutive_days":1,"last_check_in":"$lastCheckIn",
                    "grace_period_hours":24,"grace_period_minutes":0,"preset_message":"m"}"""
            )
        }
        // User 7 matches the grace-period path the dispatcher answers.
        runBlocking { ApiClient(app).run { setBaseUrl(server.url("/").toString()); saveLoginState(7, "a@test.cn") } }
        val workManager = WorkManager.getInstance(app)
        // The periodic work's id is kept so the one-off runs can be told apart from it.
        val periodic = workManager.getWorkInfosForUniqueWork(CheckInWorker.WORK_NAME).get().single().id
        // This matches the "yyyy-MM-dd HH:mm:ss" form of last_check_in in the device's time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val warning = 201 to LanveLiaApp.WARNING_CHANNEL_ID
        val reminder = 200 to LanveLiaApp.REMINDER_CHANNEL_ID
        // The grace period is 24 h. At 25 h ago it has passed, and only the warning (201) is
        // posted. At 23 h ago the check-in falls in the last two hours (22 to 24 h), and only the
        // reminder (200) is posted. At 1 h ago nothing is posted.
        for ((hoursAgo, expected) in listOf(25 to listOf(warning), 23 to listOf(reminder), 1 to emptyList())) {
            // Clears the previous pass, so the list holds only this run's notifications.
            manager.cancelAll()
            lastCheckIn = format.format(Date(System.currentTimeMillis() - hoursAgo * 3_600_000L))
            CheckInWorker.runOnce(app)
            // The one-off run shares the class-name tag with the periodic work, so it is picked as
            // the unfinished entry with another id.
            val run = workManager.getWorkInfosByTag(CheckInWorker::class.java.name).get()
                .single { it.id != periodic && !it.state.isFinished }.id
            // Marking its constraints as met lets the test driver run it; waitUntil then covers
            // any hop between threads.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(run)
            waitUntil { workManager.getWorkInfoById(run).get()!!.state.isFinished }
            // The exact ordered list of (id, channel) pairs must match; any extra notification
            // fails the pass.
            assertEquals("$hoursAgo h ago", expected, manager.activeNotifications.map { it.id to it.notification.channelId })
        }
        CheckInWorker.cancel(app)
        // cancel must also cancel the periodic work.
        assertTrue(workManager.getWorkInfoById(periodic).get()!!.state == WorkInfo.State.CANCELLED)
        server.shutdown()
    }
}
