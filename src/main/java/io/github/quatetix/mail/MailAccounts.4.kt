package io.github.quatetix.mail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// This file holds one part of the MailAccounts class: the account settings section with its poll and
// retention choices, and the handlers that connect or cancel. The other parts declare the members below.
// Used here, declared elsewhere:
//   private val ACCOUNT_POLL_SECONDS: List<Int>
//   private val ACCOUNT_POLL_LABELS: List<String>
//   private val POP_RETENTION_DAYS: List<Int?>
//   private val POP_RETENTION_LABELS: List<String>
//   private fun setDialogVisible(state: MutableState<Boolean>, visible: Boolean)
//   private fun displayNameOf(state: MutableState<String>): String
//   private fun emailAddressOf(state: MutableState<String>): String
//   private fun incomingUsernameOf(state: MutableState<String>): String
//   private fun incomingHostOf(state: MutableState<String>): String
//   private fun outgoingHostOf(state: MutableState<String>): String
//   private fun outgoingUsernameOf(state: MutableState<String>): String
//   private fun outgoingEmailOf(state: MutableState<String>): String
//   private fun incomingPortOf(state: MutableState<String>): String
//   private fun outgoingPortOf(state: MutableState<String>): String
//   private fun incomingStartTlsOf(state: MutableState<Boolean>): Boolean
//   private fun outgoingStartTlsOf(state: MutableState<Boolean>): Boolean
//   private fun passwordOf(state: MutableState<String>): String
//   private fun outgoingPasswordOf(state: MutableState<String>): String
//   private fun protocolOf(state: MutableState<String>): String
//   private fun pollSecondsOf(state: MutableIntState): Int
//   private fun retentionDaysOf(state: MutableState<Int?>): Int?
//   private fun sameOutgoingPasswordOf(state: MutableState<Boolean>): Boolean
//   private fun clearPasswords(password: MutableState<String>, outgoingPassword: MutableState<String>)
//   fun pollLabel(seconds: Int): String
//   fun retentionLabel(days: Int?): String
//   private fun setPollSeconds(state: MutableIntState, seconds: Int)
//   private fun setRetentionDays(state: MutableState<Int?>, days: Int?)

@Composable
private fun ColumnScope.PollAndRetentionSettings(
    model: MailModel,
    pollSeconds: MutableIntState,
    retentionDays: MutableState<Int?>,
    scheme: ColorScheme,
    protocol: MutableState<String>,
) {
    // Keying remember on the state keeps one handler per state across recompositions. A picked
    // index is looked up in ACCOUNT_POLL_SECONDS, so it must line up with ACCOUNT_POLL_LABELS.
    MailPreferenceChoice("Check for new mail", pollLabel(pollSecondsOf(pollSeconds)), "account-poll-interval", ACCOUNT_POLL_LABELS, !model.connecting, remember(pollSeconds) { { index: Int -> setPollSeconds(pollSeconds, ACCOUNT_POLL_SECONDS[index]) } })
    // The retention choice appears only for POP3.
    if (protocolOf(protocol) == "pop3") {
        // POP_RETENTION_DAYS must line up with POP_RETENTION_LABELS; a null entry is passed
        // through as days.
        MailPreferenceChoice("Remove server copies", retentionLabel(retentionDaysOf(retentionDays)), "pop3-retention", POP_RETENTION_LABELS, !model.connecting, remember(retentionDays) { { index: Int -> setRetentionDays(retentionDays, POP_RETENTION_DAYS[index]) } })
        Text("Never is recommended on mobile. If enabled, retention starts after successful download and requires a complete local copy. Trash only changes this device. POP3 downloads Inbox; folders and flags stay local.", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    Text("While Mail is open, checks follow this account interval. In the background, Android schedules checks at the interval in Sync & Notifications (at least 15 minutes). Manually disables scheduled checks for this account.", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

private fun onConnect(
    model: MailModel,
    protocol: MutableState<String>,
    incomingStartTls: MutableState<Boolean>,
    incomingHost: MutableState<String>,
    incomingPort: MutableState<String>,
    outgoingStartTls: MutableState<Boolean>,
    outgoingHost: MutableState<String>,
    outgoingPort: MutableState<String>,
    displayName: MutableState<String>,
    emailAddress: MutableState<String>,
    incomingUsername: MutableState<String>,
    outgoingUsername: MutableState<String>,
    outgoingEmail: MutableState<String>,
    password: MutableState<String>,
    sameOutgoingPassword: MutableState<Boolean>,
    outgoingPassword: MutableState<String>,
    pollSeconds: MutableIntState,
    retentionDays: MutableState<Int?>,
    dialogVisible: MutableState<Boolean>,
) {
    // With StartTLS on, the plain scheme is used and the session is upgraded after connecting;
    // with it off, the "s" scheme means TLS from the start. Any protocol other than "pop3" falls
    // back to IMAP, so pop3 without StartTLS gives "pop3s" and anything else without it gives
    // "imaps".
    val incomingScheme = if (protocolOf(protocol) == "pop3") if (incomingStartTlsOf(incomingStartTls)) "pop3" else "pop3s" else if (incomingStartTlsOf(incomingStartTls)) "imap" else "imaps"
    val incomingUrl = "$incomingScheme://${incomingHostOf(incomingHost).trim()}:${incomingPortOf(incomingPort)}"
    val outgoingUrl = "${if (outgoingStartTlsOf(outgoingStartTls)) "smtp" else "smtps"}://${outgoingHostOf(outgoingHost).trim()}:${outgoingPortOf(outgoingPort)}"
    // When the same-password switch is on, the incoming password is sent for outgoing too and the
    // outgoing field is ignored.
    model.connect(displayNameOf(displayName), emailAddressOf(emailAddress), incomingUsernameOf(incomingUsername), incomingUrl, outgoingUsernameOf(outgoingUsername), outgoingUrl, outgoingEmailOf(outgoingEmail), passwordOf(password), if (sameOutgoingPasswordOf(sameOutgoingPassword)) passwordOf(password) else outgoingPasswordOf(outgoingPassword), protocolOf(protocol), pollSecondsOf(pollSeconds), retentionDaysOf(retentionDays)) {
        // Passwords and the dialog stay as they are until connect invokes this callback.
        clearPasswords(password, outgoingPassword)
        setDialogVisible(dialogVisible, false)
    }
}

/**
 * The passwords are cleared and the dialog hidden before sync is cancelled.
 */
private fun onCancel(model: MailModel, password: MutableState<String>, outgoingPassword: MutableState<String>, dialogVisible: MutableState<Boolean>) {
    clearPasswords(password, outgoingPassword)
    setDialogVisible(dialogVisible, false)
    model.sync.cancel()
}
