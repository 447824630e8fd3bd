/*
 * Posts local notifications on three channels that createNotificationChannels must create first,
 * since each show call names one of their ids. The four public show methods differ only in id,
 * channel, texts and, for the warning, priority. All of them go through the private show, which
 * wraps a MainActivity intent in a PendingIntent and hands the built notification to
 * NotificationManager.
 */
package com.lanvelia.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.lanvelia.app.LanveLiaApp
import com.lanvelia.app.MainActivity

/**
 * Creates the app's notification channels and posts its one-off notifications. Each kind has its
 * own id, so a newer one replaces the older of the same kind; all open MainActivity when tapped.
 */
object NotificationHelper {

    /**
     * Each id is also the request code of its PendingIntent, so no two kinds share one.
     * NotificationJobsTest looks notifications up by these numbers.
     */
    const val REMINDER_NOTIFICATION_ID = 200
    const val WARNING_NOTIFICATION_ID = 201
    const val CHECK_IN_SUCCESS_NOTIFICATION_ID = 202
    const val TEST_NOTIFICATION_ID = 203

    /**
     * The !! throws if the system returns no NotificationManager.
     */
    fun createNotificationChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // A channel's importance is fixed once it exists, so calling this again keeps the user's
        // own channel settings.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(LanveLiaApp.REMINDER_CHANNEL_ID, "打卡提醒", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(LanveLiaApp.WARNING_CHANNEL_ID, "超时预警", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(LanveLiaApp.STATUS_CHANNEL_ID, "打卡状态", NotificationManager.IMPORTANCE_LOW)
            )
        )
    }

    fun showReminderNotification(context: Context) =
        show(
            context, REMINDER_NOTIFICATION_ID, LanveLiaApp.REMINDER_CHANNEL_ID, "⏰ 今日还未打卡",
            "请打开应用确认存活，以免紧急联系人收到预警"
        )

    /**
     * The high priority only counts on devices without channels. From Android 8 on, the warning
     * channel's importance decides instead.
     */
    fun showWarningNotification(context: Context) =
        show(
            context, WARNING_NOTIFICATION_ID, LanveLiaApp.WARNING_CHANNEL_ID, "⚠️ 已超过宽限期",
            "长时间未打卡，紧急联系人将收到预警，请立即打卡", NotificationCompat.PRIORITY_HIGH
        )

    /**
     * This shares the reminder channel, so muting reminders also mutes it.
     */
    fun showCheckInSuccessNotification(context: Context) =
        show(context, CHECK_IN_SUCCESS_NOTIFICATION_ID, LanveLiaApp.REMINDER_CHANNEL_ID, "✅ 打卡成功", "今日已确认存活")

    fun showTestReminderNotification(context: Context) =
        show(context, TEST_NOTIFICATION_ID, LanveLiaApp.REMINDER_CHANNEL_ID, "测试通知", "通知功能正常")

    private fun show(
        context: Context,
        id: Int,
        channel: String,
        title: String,
        text: String,
        priority: Int = NotificationCompat.PRIORITY_DEFAULT
    ) {
        // NEW_TASK lets callers outside an activity, such as a service or worker, start it.
        // CLEAR_TOP returns to an open MainActivity instead of stacking another.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // UPDATE_CURRENT refreshes an existing PendingIntent that has the same request code.
        // IMMUTABLE is required when targeting Android 12 or later.
        val pending = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Auto-cancel removes the notification once it is tapped; the small icon is a platform
        // drawable.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(priority)
            .build()
        context.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
    }
}
