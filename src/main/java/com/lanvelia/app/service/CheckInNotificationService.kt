/*
 * Keeps a foreground service running that shows the user's check-in status and sends reminders. A
 * loop rebuilds the ongoing notification every minute with three things: today's status, the run
 * of consecutive check-in days, and the time left before the grace period runs out, counted from
 * the latest check-in. Intents from the companion helpers or from the notification's action button
 * arrive in onStartCommand and start the service, stop it, record a check-in or show a test
 * reminder. A second coroutine watches the stored check-ins and posts a reminder when none is from
 * today, at most once every two hours. Both loops share one scope that ACTION_START creates, so
 * notification check-ins only run after the service has been started.
 */
package com.lanvelia.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.lanvelia.app.LanveLiaApp
import com.lanvelia.app.MainActivity
import com.lanvelia.app.R
import com.lanvelia.app.data.model.CheckInRecord
import com.lanvelia.app.data.repository.Repository
import com.lanvelia.app.utils.NotificationHelper

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CheckInNotificationService : Service() {

    /**
     * Built in onCreate, which runs before any onStartCommand, so every action handler can use it.
     */
    private lateinit var repository: Repository

    companion object {
        const val ACTION_START = "com.lanvelia.app.action.START_SERVICE"
        const val ACTION_STOP = "com.lanvelia.app.action.STOP_SERVICE"
        const val ACTION_CHECK_IN = "com.lanvelia.app.action.CHECK_IN"
        const val ACTION_TEST_NOTIFICATION = "com.lanvelia.app.action.TEST_NOTIFICATION"
        
        /**
         * startForeground and the notify call in updateNotification both use this ID, so each
         * update replaces the foreground notification instead of adding a new one.
         */
        const val FOREGROUND_NOTIFICATION_ID = 100
        /**
         * 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours between reminders.
         */
        private const val REMINDER_INTERVAL_MS = 2 * 60 * 60 * 1000L
        
        /**
         * These live in the companion, so they outlive a single service instance and are shared by
         * every instance in the process. lastReminderTime starts at 0, so the first reminder after
         * process start is never throttled. onDestroy cancels the scope, so its loops end with the
         * service.
         */
        private var serviceScope: CoroutineScope? = null
        private var lastReminderTime: Long = 0L

        fun start(context: Context) {
            val intent = Intent(context, CheckInNotificationService::class.java).apply {
                action = ACTION_START
            }
            // A service started this way must call startForeground soon after starting; the
            // ACTION_START handler does that.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, CheckInNotificationService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        fun sendCheckInAction(context: Context) {
            val intent = Intent(context, CheckInNotificationService::class.java).apply {
                action = ACTION_CHECK_IN
            }
            context.startService(intent)
        }

        fun sendTestNotification(context: Context) {
            val intent = Intent(context, CheckInNotificationService::class.java).apply {
                action = ACTION_TEST_NOTIFICATION
            }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        repository = Repository(applicationContext)
    }

    override fun onDestroy() {
        serviceScope?.cancel()
        serviceScope = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action matches no branch, so nothing happens for it.
        when (intent?.action) {
            ACTION_START -> startForegroundService()
            ACTION_STOP -> stopForegroundService()
            ACTION_CHECK_IN -> performCheckIn()
            ACTION_TEST_NOTIFICATION -> testNotification()
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY
    }

    private fun startForegroundService() {
        NotificationHelper.createNotificationChannels(applicationContext)
        // Shows a placeholder status and a streak of 0 until the first updateNotification pass,
        // which runs right after startUpdateJob.
        val notification = buildForegroundNotification(false, "计算中...", 0)
        
        // API 34 and above use the special-use service type, API 29–33 use data sync, and older
        // versions take no type argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                FOREGROUND_NOTIFICATION_ID, 
                notification, 
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                FOREGROUND_NOTIFICATION_ID, 
                notification, 
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification)
        }
        
        startUpdateJob()
    }

    private fun stopForegroundService() {
        // The scope is cancelled before the notification is removed, so no loop can post it again
        // afterwards.
        serviceScope?.cancel()
        serviceScope = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun performCheckIn() {
        // While the scope is null the launch is skipped, so a check-in sent before ACTION_START is
        // dropped.
        serviceScope?.launch {
            repository.insertCheckIn(CheckInRecord(timestamp = System.currentTimeMillis(), isSuccess = true, note = "从通知打卡"))
            NotificationHelper.showCheckInSuccessNotification(applicationContext)
        }
    }

    private fun testNotification() {
        NotificationHelper.showTestReminderNotification(applicationContext)
    }

    private fun startUpdateJob() {
        // Cancelling any earlier scope stops a repeated ACTION_START from running two copies of
        // each loop.
        serviceScope?.cancel()
        // SupervisorJob keeps one loop running if the other fails.
        serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        
        serviceScope?.launch {
            // Cancellation is noticed either here or inside delay, so the loop ends with its
            // scope.
            while (isActive) {
                updateNotification()
                delay(60_000L)
            }
        }
        
        serviceScope?.launch {
            // collect suspends for as long as the scope lives and runs this block again on every
            // emission of the check-in list. The reminder check therefore only runs when the data
            // changes, not on a timer.
            repository.allCheckIns.collect { checkIns ->
                val todayStart = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                
                val hasCheckedInToday = checkIns.any { it.timestamp >= todayStart }
                
                if (!hasCheckedInToday) {
                    val now = System.currentTimeMillis()
                    // Example: lastReminderTime is 0, so the first emission with no check-in today
                    // posts a reminder. An emission one hour later is skipped, and one at two
                    // hours or more posts again.
                    if (now - lastReminderTime >= REMINDER_INTERVAL_MS) {
                        NotificationHelper.showReminderNotification(applicationContext)
                        lastReminderTime = now
                    }
                }
            }
        }
    }

    private suspend fun updateNotification() {
        // first() takes a single snapshot of each flow on every pass instead of collecting them.
        val checkIns = repository.allCheckIns.first()
        val gracePeriodHours = repository.gracePeriodHours.first()
        val gracePeriodMinutes = repository.gracePeriodMinutes.first()
        
        val todayStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        
        var hasCheckedInToday = false
        
        for (checkIn in checkIns) {
            if (checkIn.timestamp >= todayStart) {
                hasCheckedInToday = true
                break
            }
        }
        
        // Runs on every pass, so inserting a check-in is reflected within a minute.
        val consecutiveDays = calculateConsecutiveDays(checkIns)
        
        // Example: 24 hours and 30 minutes gives 86,400,000 + 1,800,000 = 88,200,000 ms.
        val gracePeriodMs = gracePeriodHours.toLong() * 60 * 60 * 1000 + gracePeriodMinutes * 60 * 1000L
        
        // Countdown starts from the latest check-in, or from today's start if there is none
        var latestTimestamp = 0L
        var lastCheckInTime = todayStart
        
        for (checkIn in checkIns) {
            if (checkIn.timestamp > latestTimestamp) {
                latestTimestamp = checkIn.timestamp
                lastCheckInTime = checkIn.timestamp
            }
        }
        
        // Example: latest check-in at 08:00 with a grace period of 24 h 30 m gives a warning time
        // of 08:30 the next day. At 20:00 that leaves 12 hours 30 minutes.
        val warningTime = lastCheckInTime + gracePeriodMs
        val remainingTime = warningTime - System.currentTimeMillis()
        
        // When no time is left, the overdue text is shown whether or not there was a check-in
        // today.
        val timeText = if (remainingTime > 0) {
            // Integer division rounds down, so 45,059,999 ms shows as 12 hours and 30 minutes.
            val hours = (remainingTime / (60 * 60 * 1000)).toInt()
            val minutes = ((remainingTime % (60 * 60 * 1000)) / (60 * 1000)).toInt()
            if (hasCheckedInToday) {
                "距离下次预警: ${hours}小时${minutes}分钟"
            } else {
                "⚠️ 今日未打卡，距离预警: ${hours}小时${minutes}分钟"
            }
        } else {
            "⚠️ 已超时！请立即打卡"
        }
        
        // The !! throws if the system service is unavailable.
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        val notification = buildForegroundNotification(hasCheckedInToday, timeText, consecutiveDays)
        notificationManager.notify(FOREGROUND_NOTIFICATION_ID, notification)
    }

    private fun calculateConsecutiveDays(checkIns: List<CheckInRecord>): Int {
        // With no records the streak is 0.
        if (checkIns.isEmpty()) return 0
        
        // Each timestamp is reduced to its local midnight. distinct merges several check-ins on
        // the same day, and sorting newest first puts the latest day at index 0.
        val checkInDates = checkIns.map { 
            val cal = Calendar.getInstance().apply {
                timeInMillis = it.timestamp
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            cal.timeInMillis
        }.distinct().sortedDescending()
        
        // Starts at 1 because the latest day counts once the today-or-yesterday check below
        // passes.
        var consecutive = 1
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val today = cal.timeInMillis
        // A calendar day back keeps local midnight; across a daylight-saving change it is 23 or 25 hours.
        val yesterday = cal.apply { add(Calendar.DAY_OF_MONTH, -1) }.timeInMillis
        
        // The streak only counts if the latest check-in was today or yesterday
        if (checkInDates.firstOrNull() != today && checkInDates.firstOrNull() != yesterday) {
            return 0
        }
        
        for (i in 1 until checkInDates.size) {
            // Each date must be exactly one calendar day before the previous one; the first gap
            // ends the count. Example: today, yesterday and three days ago gives 2.
            val expectedDate = Calendar.getInstance().apply { timeInMillis = checkInDates[i - 1]; add(Calendar.DAY_OF_MONTH, -1) }.timeInMillis
            if (checkInDates[i] == expectedDate) {
                consecutive++
            } else {
                break
            }
        }
        
        return consecutive
    }

    private fun buildForegroundNotification(
        hasCheckedInToday: Boolean, 
        timeText: String,
        consecutiveDays: Int
    ): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new
            // one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request codes 0 and 1 keep the two PendingIntents separate. FLAG_UPDATE_CURRENT reuses
        // an existing one, and the mutability flag is required from API 31.
        val openPending = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val checkInIntent = Intent(this, CheckInNotificationService::class.java).apply {
            action = ACTION_CHECK_IN
        }
        // The action button sends ACTION_CHECK_IN back to onStartCommand, which calls
        // performCheckIn.
        val checkInPending = PendingIntent.getService(this, 1, checkInIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val status = if (hasCheckedInToday) "✅ 今日已打卡" else "❌ 今日未打卡"
        val streakText = "连续存活 ${consecutiveDays} 天"
        
        return NotificationCompat.Builder(this, LanveLiaApp.STATUS_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("$status - $streakText")
            .setSubText(timeText)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .addAction(android.R.drawable.ic_menu_add, getString(R.string.notification_check_in_action), checkInPending)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("$status - $streakText\n$timeText"))
            .build()
    }
}
