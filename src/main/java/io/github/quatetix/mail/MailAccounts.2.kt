package io.github.quatetix.mail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.github.quatetix.shared.settings.SettingsPage

/**
 * Mail's own settings screen. The page title follows the add-account wizard
 * or the open section ([MailModel.settingsStart] seeds it); back unwinds
 * while the wizard is open or a section other than `"home"` is shown.
 */
@Composable
fun MailAccounts(model: MailModel) {
    val scheme = MaterialTheme.colorScheme
    val syncState = model.sync.state.collectAsState()
    val adding = rememberSaveable { mutableStateOf(false) }
    // Keyed on settingsStart, so a new start value from the model resets the section and drops any
    // saved one.
    val section = rememberSaveable(model.settingsStart) { mutableStateOf(model.settingsStart) }
    val email = rememberSaveable { mutableStateOf("") }
    val displayName = rememberSaveable { mutableStateOf("") }
    val incomingUser = rememberSaveable { mutableStateOf("") }
    val manualIncoming = rememberSaveable { mutableStateOf("") }
    val manualOutgoing = rememberSaveable { mutableStateOf("") }
    val outgoingUser = rememberSaveable { mutableStateOf("") }
    val accountName = rememberSaveable { mutableStateOf("") }
    val manualIncomingPort = rememberSaveable { mutableStateOf("993") }
    val manualOutgoingPort = rememberSaveable { mutableStateOf("465") }
    val showMoreIncoming = rememberSaveable { mutableStateOf(false) }
    val showMoreOutgoing = rememberSaveable { mutableStateOf(false) }
    // Passwords are only remembered, never written to saved instance state.
    val incomingPassword = remember { mutableStateOf("") }
    val outgoingPassword = remember { mutableStateOf("") }
    val manualProtocol = rememberSaveable { mutableStateOf("imap") }
    val syncInterval = rememberSaveable { mutableIntStateOf(300) }
    val adoptPick = rememberSaveable { mutableStateOf<String?>(null) }
    val withInboxCopy = rememberSaveable { mutableStateOf(true) }
    val withInboxName = rememberSaveable { mutableStateOf("") }
    // Plain remember, so an open exit prompt closes when the activity is recreated, unlike the
    // saved wizard fields.
    val exitPrompt = remember { mutableStateOf(false) }
    val pendingColors = rememberSaveable { mutableStateOf("") }
    val autoSync = rememberSaveable { mutableStateOf(true) }
    // Each section / wizard page keeps its own scroll position.
    val scroll = rememberSaveable(section.value, adding.value, saver = ScrollState.Saver) { ScrollState(0) }

    // At "home" with the wizard closed, back is left to the enclosing handler and leaves this
    // screen.
    BackHandler(enabled = adding.value || section.value != "home") {
        mailAccountsBack(model, incomingPassword, outgoingPassword, adding, section)
    }

    // The wizard title wins; the section keeps its value underneath and shows again once adding is
    // false.
    val title = if (adding.value) {
        "Add Mail Account"
    } else {
        // "home" and any unlisted section fall through to "Settings".
        when (section.value) {
            "accounts" -> "Accounts"
            "storage" -> "Storage"
            "signatures" -> "Signatures"
            "sync" -> "Sync & Notifications"
            "reading" -> "Reading & Gestures"
            else -> "Settings"
        }
    }

    SettingsPage(
        "Mail",
        { mailAccountsBack(model, incomingPassword, outgoingPassword, adding, section) },
        title,
        Modifier.testTag("mail-settings"),
        scrollState = scroll,
        actions = {
            MailAccountsActions(
                scheme, adding, email, displayName, incomingUser, manualIncoming, manualOutgoing,
                outgoingUser, accountName, manualProtocol, syncInterval, adoptPick, manualIncomingPort,
                manualOutgoingPort, showMoreIncoming, showMoreOutgoing, withInboxName, pendingColors,
                section, syncState, incomingPassword, outgoingPassword,
            )
        },
    ) {
        MailAccountsContent(
            scheme, email, model, incomingUser, outgoingUser, displayName, accountName, withInboxCopy,
            withInboxName, manualProtocol, manualIncoming, manualIncomingPort, showMoreIncoming,
            manualOutgoing, manualOutgoingPort, showMoreOutgoing, pendingColors, autoSync, syncInterval,
            adoptPick, adding, exitPrompt, syncState, incomingPassword, outgoingPassword, section,
        )
    }
}
