/*
 * Schedules background mail work with WorkManager. It can queue a one-time delivery run of
 * MailOutboxWorker, a 15-minute periodic recovery run of the same worker, and an optional periodic
 * MailSyncWorker whose interval comes from the caller. Every request needs a connected network.
 * Each is enqueued under a fixed unique name, so repeated calls reuse or replace existing work
 * instead of adding copies.
 */
package io.github.quatetix.mail

import android.app.Application
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object MailScheduling {
    /**
     * KEEP leaves an already queued or running delivery untouched, so extra calls while one is
     * pending add nothing. Failed runs retry with linear backoff: 30, 60, 90 seconds and so on.
     */
    fun sendSoon(application: Application) {
        WorkManager.getInstance(application).enqueueUniqueWork(
            "aurora-mail-delivery",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<MailOutboxWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    fun maintainOutbox(application: Application) {
        WorkManager.getInstance(application).enqueueUniquePeriodicWork(
            "aurora-mail-outbox-recovery",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MailOutboxWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build(),
        )
        // Also queues a one-time delivery next to the periodic recovery schedule. Both use KEEP,
        // so calling this again changes nothing already queued.
        sendSoon(application)
    }

    fun update(application: Application, enabled: Boolean, minutes: Int) =
        apply(
            manager = WorkManager.getInstance(application),
            name = "aurora-mail-sync",
            enabled = enabled,
            minutes = minutes,
        )

    internal fun apply(
        manager: WorkManager,
        name: String,
        enabled: Boolean,
        minutes: Int,
    ) {
        // Throws IllegalArgumentException before any cancel or enqueue, so an interval outside
        // BACKGROUND_INTERVALS leaves the scheduled work as it was.
        require(minutes in BACKGROUND_INTERVALS)
        // A disabled setting and a zero interval both cancel the sync, so zero never reaches the
        // periodic builder.
        if (!enabled || minutes == 0) {
            manager.cancelUniqueWork(name)
            return
        }
        // UPDATE changes an existing sync's interval in place. The initial delay equals the
        // interval, so with 30 minutes the first sync runs after 30 minutes, then every 30.
        manager.enqueueUniquePeriodicWork(
            name,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<MailSyncWorker>(
                minutes.toLong(),
                TimeUnit.MINUTES,
            )
                .setInitialDelay(minutes.toLong(), TimeUnit.MINUTES)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS,
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build(),
        )
    }

}
