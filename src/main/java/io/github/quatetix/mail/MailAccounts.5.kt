package io.github.quatetix.mail

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsToggle
import java.util.Locale

/**
 * The chosen index goes straight to intervalChanged, so this order must match the indexes it
 * handles.
 */
private val ACCOUNT_POLL_LABELS = listOf("Manually", "Every 5 minutes", "Every 15 minutes", "Every 30 minutes", "Hourly")
/**
 * Indexes go to retentionChanged, so the order must stay in step with it.
 */
private val POP_RETENTION_LABELS = listOf("Keep downloaded server copies", "1 day after download", "7 days after download", "30 days after download")

@Composable
private fun accountEditor(
    account: MailAccount,
    scheme: ColorScheme,
    model: MailModel,
    protocol: MutableState<String>,
    interval: MutableIntState,
    retention: MutableState<Int>,
    draftKey: MutableState<String>,
    secret: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    senderName: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    ssl: MutableState<Boolean>,
    username: MutableState<String>,
    smtpHost: MutableState<String>,
    smtpPort: MutableState<String>,
    smtpSsl: MutableState<Boolean>,
    smtpUsername: MutableState<String>,
    loaded: MutableState<Boolean>,
    session: State<MailSessions.SessionInfo>,
    idleStatus: State<Map<String, String>>,
    oauthToken: MutableState<String?>,
    authRecoveryBusy: MutableState<Boolean>,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(account.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(account.email, color = scheme.onSurfaceVariant)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Enabled", Modifier.weight(1f))
            // This switch and the other editing controls are disabled while a session is active.
            Switch(
                account.enabled,
                { value -> model.enabled(account, value) },
                enabled = !session.value.active,
            )
        }
        // Locale.ROOT keeps the uppercase form the same in every device locale.
        Text(account.protocol.uppercase(Locale.ROOT), color = scheme.onSurfaceVariant)
        MailPreferenceChoice(
            title = "Check for new mail",
            selected = pollLabel(account.intervalSeconds),
            optionsKey = "poll:${account.id}",
            labels = ACCOUNT_POLL_LABELS,
            enabled = !session.value.active,
            onSelected = { index -> intervalChanged(model, account, index) },
        )
        // Any protocol other than "pop3" gets the IMAP controls.
        if (account.protocol == "pop3") {
            MailPreferenceChoice(
                title = "Remove server copies",
                selected = retentionLabel(account.deleteAfterDays),
                optionsKey = "retention:${account.id}",
                labels = POP_RETENTION_LABELS,
                enabled = !session.value.active,
                onSelected = { index -> retentionChanged(model, account, index) },
            )
            Text(
                "Local folders and flags. Server retention begins after successful download; Trash never immediately deletes server copies.",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            SettingsToggle(
                "IMAP live updates",
                model.accountIdleEnabled(account.id),
                { enabled -> model.accountIdleEnabled(account, enabled) },
                "Use IDLE for immediate Inbox updates while Mail is open. Scheduled checks stay independent.",
                modifier = Modifier.testTag("imap-idle:${account.id}"),
            )
            // Order matters: only the first failing condition is shown, so the per-account switch
            // is reported before account, automatic-update, master-switch and interval pauses. The
            // live status from idleStatus is used only when all of these pass.
            val liveUpdateStatus = when {
                !model.accountIdleEnabled(account.id) -> "Live updates off for this account; scheduled checks continue"
                !account.enabled -> "Live updates paused: account disabled"
                !model.automatic -> "Live updates paused: turn on Automatic updates in Sync & notifications"
                !model.imapIdle -> "Live updates paused: turn on the IMAP IDLE master switch in Sync & notifications"
                account.intervalSeconds == 0 -> "Live updates paused: this account is set to Manually"
                else -> idleStatus.value[account.id] ?: "Starts when Mail is open and connected"
            }
            Text(
                liveUpdateStatus,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("imap-idle-status:${account.id}"),
            )
            MailPreferenceChoice(
                title = "Keep offline",
                selected = DOWNLOAD_LABELS.getOrElse(DOWNLOAD_WINDOWS.indexOf(account.window)) { "All mail" },
                optionsKey = "download-window:${account.id}",
                labels = DOWNLOAD_LABELS,
                enabled = !session.value.active,
                onSelected = { index -> model.window(account, DOWNLOAD_WINDOWS[index]) },
            )
            Text(
                "Downloads mail within this period. Search on server can find and open older messages when connected. Reducing the period keeps mail already cached and never deletes server mail.",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Copies the stored account into the editor drafts. The password draft is cleared, and the
        // button text tells the user that saving keeps the connected password. getString throws if
        // an endpoint has no "username".
        TextButton(
            onClick = {
                setProtocol(protocol, account.protocol)
                setInterval(interval, account.intervalSeconds)
                setRetention(retention, account.deleteAfterDays)
                setEmailKey(draftKey, "${account.email}:${account.protocol}")
                setPassword(secret, "")
                setName(name, account.name)
                setEmail(email, account.email)
                setSenderName(senderName, account.senderName)
                val incoming = Uri.parse(account.incoming.optString("endpoint"))
                val outgoing = Uri.parse(account.outgoing.optString("endpoint"))
                setHost(host, incoming.host.orEmpty())
                setPort(port, incoming.port.takeIf { it > 0 }?.toString() ?: "993")
                setSsl(ssl, incoming.scheme == "imap")
                setUsername(username, account.incoming.getString("username"))
                setSmtpHost(smtpHost, outgoing.host.orEmpty())
                setSmtpPort(smtpPort, outgoing.port.takeIf { it > 0 }?.toString() ?: "465")
                setSmtpSsl(smtpSsl, outgoing.scheme == "smtp")
                setSmtpUsername(smtpUsername, account.outgoing.getString("username"))
                clearPassword(oauthToken, authRecoveryBusy)
                setLoaded(loaded, true)
            },
            enabled = !session.value.active,
        ) {
            Text("Load settings into editor — saving keeps the connected password")
        }
    }
}
