/*
 * Checks in the background how long it has been since the user's last cloud check-in and raises a
 * notification when that time nears or passes the configured grace period. Each run reads the
 * grace period and user stats from a new CloudRepository. It shows a warning once the grace period
 * is exceeded, or a reminder during the last two hours of it. The companion enqueues hourly
 * periodic work under one unique name and can cancel it or queue a single extra run. Both kinds of
 * request need a network connection. Errors still end in success.
 */
package com.lanvelia.app.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lanvelia.app.data.repository.CloudRepository
import com.lanvelia.app.utils.NotificationHelper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CheckInWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val context = applicationContext

            val repository = CloudRepository(context)

            val gracePeriod = repository.getGracePeriod()
            // Long arithmetic avoids Int overflow; for example, 24 h 30 min gives (86400 + 1800) *
            // 1000 = 88,200,000 ms.
            val gracePeriodMs = (gracePeriod.first * 60L * 60L + gracePeriod.second * 60L) * 1000L

            val stats = repository.getUserStats()
            // A missing or non-String value becomes empty.
            val lastCheckInStr = stats["last_check_in"] as? String ?: ""

            // A blank, unparseable or null-parsing value falls back to now, which makes the
            // elapsed time zero, so no notification is shown.
            val lastCheckInTime = if (lastCheckInStr.isNotBlank()) {
                try {
                    // The timestamp is read in the device's default time zone.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    sdf.parse(lastCheckInStr)?.time ?: System.currentTimeMillis()
                } catch (e: Exception) {
                    System.currentTimeMillis()
                }
            } else {
                System.currentTimeMillis()
            }

            val now = System.currentTimeMillis()
            val timeSinceLastCheckIn = now - lastCheckInTime

            // The comparison is strict; with a 24 h grace period, a check-in 25 h ago triggers the
            // warning.
            if (timeSinceLastCheckIn > gracePeriodMs) {
                withContext(Dispatchers.Main) {
                    NotificationHelper.showWarningNotification(context)
                }
            } else {
                // Remind once the last two hours of the grace period have begun.
                val twoHoursMs = 2 * 60 * 60 * 1000L
                // A grace period of two hours or less never reminds. With 24 h, a reminder fires
                // when the elapsed time is over 22 h and at most 24 h, so hourly runs can remind
                // about twice.
                if (gracePeriodMs > twoHoursMs && timeSinceLastCheckIn > gracePeriodMs - twoHoursMs) {
                    NotificationHelper.showReminderNotification(context)
                }
            }

            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.success()
        }
    }

    companion object {
        const val WORK_NAME = "check_in_worker"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = PeriodicWorkRequestBuilder<CheckInWorker>(
                1, TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    workRequest
                )
        }

        fun cancel(context: Context) {
            // Only the named periodic work is cancelled; runOnce requests are unnamed and are not
            // affected.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        fun runOnce(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = OneTimeWorkRequestBuilder<CheckInWorker>()
                .setConstraints(constraints)
                .build()

            // This is plain enqueue rather than unique work, so repeated calls queue repeated
            // runs.
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }
}
