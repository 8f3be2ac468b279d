package io.github.quatetix.mail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink

/**
 * Poll intervals in seconds: 900, 1800, 3600 and 10800.
 */
private val ACCOUNT_POLL_SECONDS = listOf(15 * 60, 30 * 60, 60 * 60, 3 * 60 * 60)

private val POP_RETENTION_DAYS = listOf(7, 14, 30, 60, 180)

private fun selectPollInterval(model: MailModel, account: MailAccount, index: Int) {
    // accountSync sets both values at once, so the account's current retention is passed back
    // unchanged and only the poll interval changes. The index must fall within
    // ACCOUNT_POLL_SECONDS.
    model.accountSync(account, ACCOUNT_POLL_SECONDS[index], account.deleteAfterDays)
}

private fun selectRetention(model: MailModel, account: MailAccount, index: Int) {
    // The current interval is passed back unchanged so that only retention changes. The index must
    // fall within POP_RETENTION_DAYS.
    model.accountSync(account, account.intervalSeconds, POP_RETENTION_DAYS[index])
}

@Composable
private fun StorageSafetyLimit(model: MailModel, scheme: ColorScheme, activityState: State<MailActivity>) {
    // rememberSaveable keeps the expanded state across configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }, modifier = Modifier.testTag("advanced-storage")) {
        Text(if (expanded) "Hide storage safety limit" else "Advanced storage safety limit")
    }
    if (expanded) {
        val limits = listOf(1, 2, 5, 10, 20, 50)
        // The stored limit is in bytes; it is shown in whole GiB.
        val current = "${(model.snapshot?.cacheLimit ?: 0L) / 1024L / 1024L / 1024L} GiB"
        // Integer division truncates, so 1.5 GiB shows as "1 GiB", and a missing snapshot shows "0
        // GiB". The choice is disabled while activity is active.
        MailPreferenceChoice("Safety limit", current, "storage-allowance", limits.map { "$it GiB" }, !activityState.value.active) { index ->
            model.cacheLimit(limits[index])
        }
        Text(
            "A secondary ceiling for automatic downloads. At the limit, cached mail and drafts remain available; server search and opening an older message still work online. SQLite files can use additional space.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun MailSettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    SettingsGroup(title, content)
}

@Composable
private fun MailSettingsLink(title: String, subtitle: String, section: String, open: () -> Unit) {
    SettingsLink(title, subtitle, open, Modifier.testTag("settings-section-$section"))
}
