/*
 * Loops until its coroutine is cancelled, asking every 500 ms for the operation's status and
 * writing a progress line into the shared state's text.
 */
package io.github.quatetix.mail

import kotlinx.coroutines.delay

internal suspend fun MailSync.pollStatus(operation: String, label: String) {
    delay(500)
    while (true) {
        // A failed status request skips this round but does not end the loop.
        val response = runCatching {
            repository.execute(command("status", "operation" to operation))
        }.getOrNull()
        if (response != null) {
            // Takes the last account whose phase is not Complete; for example, Fetching, Work,
            // Inbox and 3 saved give "Fetching · Work · Inbox · 3 saved".
            val running = response.getJSONArray("accounts").objects()
                .lastOrNull { it.optString("phase").let { phase -> phase != "Complete" } }
            val status = running?.let {
                val folder = it.optString("folder").let { value ->
                    if (value.isEmpty()) "" else " · $value"
                }
                "${it.optString("phase")} · ${it.optString("name")}" +
                    "$folder · ${it.optInt("saved")} saved"
            } ?: label
            mutable.value = mutable.value.copy(text = status)
        }
        delay(500)
    }
}
