/*
 * Renders the mail settings body inside the caller's Column, switching between an add-account form
 * and a set of settings pages. Each form value is a MutableState passed in by the caller, so edits
 * here write straight into state the caller's discover, connect and cancel callbacks can read.
 * This function only shows and updates those values. Outside the form, the page string picks which
 * sections to draw, and home-page links change it. Most toggles and choices pass their writes to
 * MailModel, and the caller supplies the content for sync copies, account cards and offline
 * storage.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import io.github.quatetix.shared.settings.SettingsAbout
import io.github.quatetix.shared.settings.SettingsToggle

import java.util.Locale

/**
 * Body of the mail settings page: the add-account form while [formOpen] is set, otherwise the
 * settings section selected by [page].
 */
@Composable
internal fun ColumnScope.MailAccountsContent(
    scheme: ColorScheme,
    email: MutableState<String>,
    model: MailModel,
    imapUser: MutableState<String>,
    smtpUser: MutableState<String>,
    sender: MutableState<String>,
    name: MutableState<String>,
    samePassword: MutableState<Boolean>,
    discovered: MutableState<String>,
    protocol: MutableState<String>,
    imapHost: MutableState<String>,
    imapPort: MutableState<String>,
    imapStartTls: MutableState<Boolean>,
    smtpHost: MutableState<String>,
    smtpPort: MutableState<String>,
    smtpStartTls: MutableState<Boolean>,
    discoverySource: MutableState<String>,
    autoDiscover: MutableState<Boolean>,
    formOpen: MutableState<Boolean>,
    emailFocused: MutableState<Boolean>,
    progress: State<MailActivity>,
    password: MutableState<String>,
    smtpPassword: MutableState<String>,
    page: MutableState<String>,
    discover: () -> Unit,
    connect: () -> Unit,
    cancel: () -> Unit,
    syncCopies: @Composable ColumnScope.() -> Unit,
    accountCard: @Composable (MailAccount, State<Map<String, String>>) -> Unit,
    offlineStorage: @Composable ColumnScope.() -> Unit,
) {
    // While the form is open, no settings page is drawn. This branch never writes page, so the
    // selected page is left as it was.
    if (formOpen.value) {
        Text(
            "Aurora can find secure server settings for your email domain. Review the servers before entering a password.",
            color = scheme.onSurfaceVariant,
        )
        // Every form control is disabled while model.connecting is true, so values cannot change
        // during a connection attempt.
        AccountField("Account name", name.value, { name.value = it }, "account-name", enabled = !model.connecting)
        AccountField("Sender name", sender.value, { sender.value = it }, "sender-name", enabled = !model.connecting)
        AccountField(
            "Email address",
            email.value,
            { value ->
                // Usernames that still mirror the address follow it
                if (imapUser.value == email.value) imapUser.value = value
                if (smtpUser.value == email.value) smtpUser.value = value
                // This write comes last because both checks above compare against the previous
                // address. With email and imapUser both "a@x", typing "a@xy" moves imapUser to
                // "a@xy". A hand-edited username such as "bob" stays as it is.
                email.value = value
            },
            "account-email",
            keyboardType = KeyboardType.Email,
            enabled = !model.connecting,
            modifier = Modifier.onFocusChanged { state ->
                if (emailFocused.value && !state.isFocused && autoDiscover.value &&
                    discovered.value != email.value + ":" + protocol.value
                ) {
                    discover()
                }
                // This is updated after the check, so the check above still sees the previous
                // focus state.
                emailFocused.value = state.isFocused
            },
        )
        // The current protocol is shown uppercased to match the option labels. The chosen index
        // maps 0 to "imap" and any other index to "pop3".
        MailPreferenceChoice(
            "Incoming protocol",
            protocol.value.uppercase(Locale.ROOT),
            "incoming-protocol",
            listOf("IMAP", "POP3"),
            !model.connecting,
        ) { index ->
            protocol.value = if (index == 0) "imap" else "pop3"
            // Switching protocol resets the incoming port to the implicit-TLS default (993 for
            // IMAP, 995 for POP3) and turns STARTTLS off to match. It also clears discoverySource,
            // so an old found-settings note is hidden. The host and usernames are kept.
            imapPort.value = if (protocol.value == "pop3") "995" else "993"
            imapStartTls.value = false
            discoverySource.value = ""
            // With automatic discovery on, a protocol change starts a new lookup right away
            // instead of waiting for the email field to lose focus.
            if (autoDiscover.value) {
                discover()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Find servers automatically", Modifier.weight(1f))
            Switch(
                checked = autoDiscover.value,
                onCheckedChange = { autoDiscover.value = it },
                modifier = Modifier.testTag("automatic-mail-discovery"),
                enabled = !model.connecting,
            )
        }
        // A manual lookup needs an "@" in the address and no activity or connection in progress.
        // Unlike the blur path, it ignores autoDiscover and the discovered key, so it can repeat a
        // lookup for unchanged input.
        TextButton(
            onClick = { discover() },
            modifier = Modifier.testTag("discover-mail-servers"),
            enabled = !progress.value.active && !model.connecting && email.value.contains("@"),
        ) {
            Text("Find settings")
        }
        // An empty discoverySource hides the note, which is how the protocol switch above removes
        // it.
        if (discoverySource.value.isNotEmpty()) {
            Text(
                "Settings found at " + discoverySource.value + ". Review both servers below.",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text("Incoming mail", color = scheme.onBackground, style = MaterialTheme.typography.titleLarge)
        // The label follows the protocol, so this reads "IMAP server" or "POP3 server", though
        // imapHost holds the host for both.
        AccountField(
            protocol.value.uppercase(Locale.ROOT) + " server",
            imapHost.value,
            { imapHost.value = it },
            "imap-host",
            enabled = !model.connecting,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccountField(
                "Port",
                imapPort.value,
                { imapPort.value = it },
                "imap-port",
                keyboardType = KeyboardType.Number,
                enabled = !model.connecting,
                modifier = Modifier.weight(1f),
            )
            // Toggling STARTTLS overwrites any port the user typed. For POP3, on and off give 110
            // and 995. For IMAP they give 143 and 993, the standard STARTTLS and implicit-TLS
            // ports.
            Column {
                Text("STARTTLS", color = scheme.onBackground)
                Switch(
                    checked = imapStartTls.value,
                    onCheckedChange = { startTls ->
                        imapStartTls.value = startTls
                        imapPort.value = if (protocol.value == "pop3") {
                            if (startTls) "110" else "995"
                        } else {
                            if (startTls) "143" else "993"
                        }
                    },
                    enabled = !model.connecting,
                )
            }
        }
        AccountField("Username", imapUser.value, { imapUser.value = it }, "imap-user", enabled = !model.connecting)
        // This is the incoming password. When samePassword is set, it is the only password field
        // shown, and canConnect always requires it.
        AccountPassword("Password", password.value, { password.value = it }, "imap-password", !model.connecting)
        Text("Outgoing mail", color = scheme.onBackground, style = MaterialTheme.typography.titleLarge)
        AccountField("SMTP server", smtpHost.value, { smtpHost.value = it }, "smtp-host", enabled = !model.connecting)
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccountField(
                "Port",
                smtpPort.value,
                { smtpPort.value = it },
                "smtp-port",
                keyboardType = KeyboardType.Number,
                enabled = !model.connecting,
                modifier = Modifier.weight(1f),
            )
            // The SMTP toggle follows the same rule: STARTTLS on gives 587 and off gives 465,
            // replacing any typed port.
            Column {
                Text("STARTTLS", color = scheme.onBackground)
                Switch(
                    checked = smtpStartTls.value,
                    onCheckedChange = { startTls ->
                        smtpStartTls.value = startTls
                        smtpPort.value = if (startTls) "587" else "465"
                    },
                    enabled = !model.connecting,
                )
            }
        }
        AccountField("Username", smtpUser.value, { smtpUser.value = it }, "smtp-user", enabled = !model.connecting)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = samePassword.value,
                onCheckedChange = { samePassword.value = it },
                enabled = !model.connecting,
            )
            Text("Use the same password", color = scheme.onBackground)
        }
        // Ticking the checkbox hides the SMTP password field but does not clear it, so a value
        // typed earlier stays in smtpPassword.
        if (!samePassword.value) {
            AccountPassword(
                "SMTP password",
                smtpPassword.value,
                { smtpPassword.value = it },
                "smtp-password",
                !model.connecting,
            )
        }
        // The caller's syncCopies content is drawn inside this card, so the form shows whatever
        // sync options the caller provides.
        MailSettingsCard("Sync & server copies") {
            syncCopies()
        }
        Text(
            "Passwords are encrypted with Android Keystore. Both server logins are checked before the account is enabled. New IMAP accounts keep the last six months offline. POP3 keeps downloaded messages locally; it never removes server copies unless you choose a retention period.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Connect needs all of these: no activity running, no connection in progress, none of the
        // seven listed fields blank (whitespace-only counts as blank), an SMTP password unless
        // samePassword is set, and both ports parsing as integers in 1..65535. For example, "",
        // "0", "70000" or "99x" disable the button, because toIntOrNull gives null or the range
        // test fails, and the comparison with true is then false.
        val canConnect = !progress.value.active && !model.connecting &&
            listOf(
                name.value,
                email.value,
                imapHost.value,
                smtpHost.value,
                imapUser.value,
                smtpUser.value,
                password.value,
            ).none { it.isBlank() } &&
            (samePassword.value || smtpPassword.value.isNotBlank()) &&
            imapPort.value.toIntOrNull()?.let { it in 1..65535 } == true &&
            smtpPort.value.toIntOrNull()?.let { it in 1..65535 } == true
        Button(
            onClick = { connect() },
            modifier = Modifier.fillMaxWidth().testTag("connect-mail-account"),
            enabled = canConnect,
        ) {
            // Both this label and canConnect read model.connecting, so the "Connecting…" text
            // appears only on a disabled button.
            Text(if (model.connecting) "Connecting\u2026" else "Connect account")
        }
        // Cancel has no enabled condition, so it stays usable while a connection is in progress.
        TextButton(onClick = { cancel() }, modifier = Modifier.align(Alignment.End)) {
            Text("Cancel")
        }
    } else {
        // Each page key is checked by its own if, so exactly one known key draws its sections and
        // an unknown key draws nothing.
        if (page.value == "home") {
            MailSettingsCard("Mailboxes") {
                // A null snapshot or a null account list counts as zero accounts.
                val count = model.snapshot?.accounts?.size ?: 0
                // Each link sets page to the key of the matching section below, which switches the
                // body on the next recomposition.
                MailSettingsLink("Accounts", "$count accounts \u00b7 Offline periods & passwords", "accounts") {
                    page.value = "accounts"
                }
                MailSettingsLink("Signatures", "Defaults for new mail and replies", "signatures") {
                    page.value = "signatures"
                }
            }
            MailSettingsCard("Preferences") {
                MailSettingsLink("Sync & notifications", "Automatic checks, alerts and privacy", "sync") {
                    page.value = "sync"
                }
                MailSettingsLink("Reading & gestures", "Mark as read and swipe actions", "reading") {
                    page.value = "reading"
                }
                MailSettingsLink("Storage", "Offline cache safety limit", "storage") {
                    page.value = "storage"
                }
            }
            SettingsAbout("Mail", BuildConfig.VERSION_NAME)
        }
        if (page.value == "signatures") {
            MailSignatures(model)
        }
        if (page.value == "sync") {
            MailSettingsCard("Automatic sync") {
                SettingsToggle(
                    "Automatic updates",
                    model.automatic,
                    model::automatic,
                    "While Mail is open and during scheduled background checks",
                    Modifier.testTag("automatic-mail-sync"),
                )
                SettingsToggle(
                    "IMAP IDLE",
                    model.imapIdle,
                    model::idleEnabled,
                    "Master switch for the accounts enabled in Accounts \u2192 IMAP live updates",
                    Modifier.testTag("imap-idle-mail"),
                    model.automatic,
                )
                // idleState is collected as Compose state, so the status line recomposes as
                // listeners come and go. It is a map of string status values, which are tested
                // below.
                val idle by model.idleState.collectAsState()
                // The status requires both automatic updates and IMAP IDLE. Any value starting
                // with "Reconnecting" takes priority over the count: three entries with one
                // reconnecting reads "3 Inbox listeners · reconnecting…". An empty map means no
                // listener has started yet.
                val status = if (model.automatic && model.imapIdle) {
                    if (idle.values.any { it.startsWith("Reconnecting") }) {
                        "${idle.size} Inbox listeners \u00b7 reconnecting; scheduled checks continue"
                    } else if (idle.isEmpty()) {
                        "IDLE starts when Mail is open and connected"
                    } else {
                        "Monitoring ${idle.size} Inboxes while Mail is open"
                    }
                } else {
                    "IDLE is off"
                }
                Text(
                    status,
                    Modifier.testTag("imap-idle-status"),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The labels are built from BACKGROUND_INTERVALS, and the chosen index is mapped
                // back through the same list, so each label always matches its value. The choice
                // is enabled only while automatic updates are on.
                MailPreferenceChoice(
                    "Background sync interval",
                    intervalLabel(model.backgroundMinutes),
                    "background-mail-interval",
                    BACKGROUND_INTERVALS.map { intervalLabel(it) },
                    model.automatic,
                ) { index ->
                    model.background(BACKGROUND_INTERVALS[index])
                }
                Text(
                    "IDLE listens for Inbox changes on supporting servers. Foreground checks follow each account\u2019s interval. IDLE stops when Mail is in the background; background checks follow the interval above when Android permits; battery settings may delay them. Off keeps foreground/manual refresh available. Outbox delivery remains independent.",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                MailBackgroundSettings(model)
                // Sync now needs no running activity and at least one enabled account. With a null
                // snapshot the chain gives null, which is not equal to true, so the button is
                // disabled.
                val canSync = !progress.value.active && model.snapshot?.accounts?.any { it.enabled } == true
                Button(onClick = { model.synchronize() }, modifier = Modifier.fillMaxWidth(), enabled = canSync) {
                    Text("Sync now")
                }
            }
            MailSettingsCard("Notifications") {
                MailNotificationSettings(model)
            }
        }
        if (page.value == "reading") {
            MailSettingsCard("Swipe actions") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both swipe choices list every SwipeAction entry in declaration order and map
                    // the index back through the same entries, passing "left" or "right" to
                    // model.swipe.
                    MailPreferenceChoice(
                        "Swipe left",
                        model.swipeLeft.label,
                        "swipe-left",
                        SwipeAction.entries.map { it.label },
                    ) { index ->
                        model.swipe("left", SwipeAction.entries[index])
                    }
                    MailPreferenceChoice(
                        "Swipe right",
                        model.swipeRight.label,
                        "swipe-right",
                        SwipeAction.entries.map { it.label },
                    ) { index ->
                        model.swipe("right", SwipeAction.entries[index])
                    }
                    Text(
                        "Swipe to flag/unflag, move to Trash or choose a folder. Messages stay visible until the server confirms the change.",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            MailSettingsCard("Trash") {
                // The toggle is disabled while the trash preference is being saved or the model is
                // loading, so a second change cannot start during either.
                SettingsToggle(
                    "Confirm before moving to Trash",
                    model.confirmTrash,
                    model::trashConfirmation,
                    "Ask for swipe, reader and selected-message actions",
                    Modifier.testTag("confirm-mail-trash"),
                    !(model.trashPreferenceSaving || model.loading),
                )
            }
            MailSettingsCard("Reading") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Mark read after opening", color = scheme.onBackground, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The delays are fixed in seconds. A chip is selected when the snapshot's
                        // readDelay equals its value, so a null snapshot or any other stored delay
                        // selects no chip.
                        for (delay in listOf(0, 2, 5)) {
                            FilterChip(
                                selected = model.snapshot?.readDelay == delay,
                                onClick = { model.readDelay(delay) },
                                label = { Text(if (delay == 0) "Immediately" else "$delay seconds") },
                                enabled = !progress.value.active,
                            )
                        }
                    }
                }
            }
        }
        if (page.value == "accounts") {
            // The idle map is kept as State instead of being read with by, and every account card
            // gets the same State object to read itself.
            val idle = model.idleState.collectAsState()
            // A null snapshot or account list skips the loop. The check below shows the
            // empty-state hint for both the null and the empty case.
            model.snapshot?.accounts?.let { accounts ->
                for (account in accounts) {
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        color = scheme.surface,
                    ) {
                        accountCard(account, idle)
                    }
                }
            }
            if (model.snapshot?.accounts.isNullOrEmpty()) {
                Text("Add your first account using Add account above.", color = scheme.onSurfaceVariant)
            }
        }
        if (page.value == "storage") {
            MailSettingsCard("Offline storage") {
                // The caller's offlineStorage content fills this card, as syncCopies does on the
                // form.
                offlineStorage()
            }
        }
    }
}
