/*
 * Delivers queued outbox mail as a WorkManager background job and asks to run again while some
 * mail stays queued; any other failure also leads to a retry, while cancellation is passed on.
 */
package io.github.quatetix.mail

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/** Delivers the Outbox in the background; asks to run again while mail stays queued. */
class MailOutboxWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    /**
     * deliverOutbox returning true, meaning mail is still queued, makes WorkManager schedule
     * another attempt; false ends the work as a success.
     */
    override suspend fun doWork(): Result = try {
        if (MailSync.get(applicationContext as Application).deliverOutbox()) Result.retry() else Result.success()
    } catch (exception: CancellationException) {
        // Rethrown so that cancelling the work ends it as cancelled rather than turning into a
        // retry.
        throw exception
    } catch (exception: Exception) {
        // A failed pass leaves the queued mail in place for the next attempt.
        Result.retry()
    }
}
