/*
 * Application subclass that, when the process starts, registers the notification channels,
 * schedules the check-in worker and starts the check-in notification service, in that order.
 */
package com.lanvelia.app

import android.app.Application
import com.lanvelia.app.service.CheckInNotificationService
import com.lanvelia.app.service.CheckInWorker
import com.lanvelia.app.utils.NotificationHelper

open class LanveLiaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Channels come first so the worker and service have channels to post to on Android 8 and
        // later.
        NotificationHelper.createNotificationChannels(this)
        // Schedule the background check-in worker
        CheckInWorker.schedule(this)
        // Start the notification service
        CheckInNotificationService.start(this)
    }

    companion object {
        const val REMINDER_CHANNEL_ID = "reminder_channel"
        const val WARNING_CHANNEL_ID = "warning_channel"
        const val STATUS_CHANNEL_ID = "status_channel"
    }
}
