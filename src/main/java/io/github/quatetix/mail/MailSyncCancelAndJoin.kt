/*
 * Asks the repository to cancel the operation, then waits for the worker to end.
 */
package io.github.quatetix.mail

import kotlinx.coroutines.Deferred
import org.json.JSONObject

internal suspend fun MailSync.cancelAndJoin(operation: String, worker: Deferred<JSONObject>) {
    runCatching {
        // An error from the cancel command is dropped, so the join still runs.
        repository.execute(command("cancel", "operation" to operation))
    }
    worker.join()
}
