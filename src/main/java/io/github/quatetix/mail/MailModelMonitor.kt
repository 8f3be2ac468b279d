package io.github.quatetix.mail

import kotlinx.coroutines.delay

internal suspend fun MailModel.monitorSync() {
    delay(1_500)
    // Polls every 1.5 s and skips a tick while a load is running.
    while (true) {
        if (!loading) refresh()
        delay(1_500)
    }
}
