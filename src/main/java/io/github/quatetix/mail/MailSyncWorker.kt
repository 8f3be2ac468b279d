/*
 * Runs a WorkManager background mail check and turns its outcome into a worker Result. doWork
 * stops early when automatic checking is off or the background interval is 0. Otherwise it lists
 * accounts and synchronizes only if an account is enabled and no other operation is active. Every
 * later path calls record to store the outcome in preferences.
 */
package io.github.quatetix.mail

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

open class MailSyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    /**
     * Open so that a subclass can supply a different MailSync.
     */
    internal open fun sync(): MailSync = MailSync.get(applicationContext as Application)

    override suspend fun doWork(): Result {
        val local = sync()
        if (
            !local.preferences.getBoolean("automatic", true) ||
                backgroundInterval(local.preferences) == 0
        ) return Result.success()
        return try {
            val accounts = local.repository.execute(command("accounts"))
                .getJSONArray("accounts")
                .objects()
                .map(::MailAccount)
            if (accounts.none(MailAccount::enabled)) {
                record(local, "no_accounts")
                return Result.success()
            }
            if (local.state.value.active) {
                record(
                    local,
                    "retry",
                    "Another Mail operation is running. The background check will retry.",
                )
                return Result.retry()
            }
            record(local, "checking")
            val result = local.synchronize(background = true)
            val checked = result.optInt("accounts")
            // With {"accounts": 2} this records checked and the check time, while a 0 or missing
            // count records not_due.
            record(local, if (checked > 0) "checked" else "not_due", checked = checked > 0)
            Result.success()
        } catch (exception: CancellationException) {
            record(local, "paused")
            // Rethrown so the coroutine cancellation still propagates after the pause is recorded.
            throw exception
        } catch (exception: MailFailure) {
            // These error kinds end the run as a failure instead of a retry.
            val exhausted = exception.kind in setOf("authentication", "tls", "secret_not_found")
            record(local, if (exhausted) "account_error" else "retry", exception.message)
            if (exhausted) Result.failure() else Result.retry()
        } catch (exception: Exception) {
            record(local, "retry", exception.message)
            Result.retry()
        }
    }

    private fun record(
        sync: MailSync,
        outcome: String,
        error: String? = null,
        checked: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        // commit writes synchronously; attempt time, outcome and error are always written, but the
        // check time only when checked is true.
        sync.preferences.edit()
            .putLong("background-last-attempt", now)
            .putString("background-outcome", outcome)
            .putString("background-error", error)
            .also { preferences -> if (checked) preferences.putLong("background-last-check", now) }
            .commit()
    }
}
