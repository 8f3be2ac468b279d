/*
 * Builds the mail settings screen in Compose. The root composable holds every add-account and
 * editor field as state, picks the page title from the wizard flag and the open section, and
 * passes that state to an actions row and a content slot together with lambdas for discovery,
 * connect, cancel and per-account editing. Small accessor helpers read and write the state.
 * `discover` fills host, port, TLS and username fields from a JSON discovery result. `onConnect`
 * builds endpoint URLs from the same fields and hands them to `model.connect`. System back and the
 * top-bar back both go through `mailAccountsBack`, which clears the passwords before it navigates.
 */
package io.github.quatetix.mail

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle
import java.util.Locale

// Polling intervals in seconds; 0 means the account is only checked manually.
private val ACCOUNT_POLL_SECONDS = listOf(0, 60, 300, 900, 1_800, 3_600)

/**
 * Pairs by index with ACCOUNT_POLL_SECONDS, so both lists must keep the same length and order:
 * index 2 is 300 seconds and "Every 5 minutes". `pollLabel` and the selection callbacks use an
 * index into one list to read the other.
 */
private val ACCOUNT_POLL_LABELS =
    listOf("Manually", "Every minute", "Every 5 minutes", "Every 15 minutes", "Every 30 minutes", "Every hour")

// Days to keep POP messages on the server; null means they are never removed.
private val POP_RETENTION_DAYS = listOf(null, 1, 7, 14, 30, 60)

/**
 * Pairs by index with POP_RETENTION_DAYS, so the two lists must stay aligned: index 3 is 14 days
 * and "After 14 days". Index 0 pairs null with "Never".
 */
private val POP_RETENTION_LABELS =
    listOf("Never", "After 1 day", "After 7 days", "After 14 days", "After 30 days", "After 60 days")

/**
 * `indexOf` returns -1 for an unlisted value, so `getOrElse` takes the fallback. The division
 * truncates to whole minutes: 120 gives "Every 2 minutes", and 150 also gives "Every 2 minutes".
 */
fun pollLabel(seconds: Int): String =
    ACCOUNT_POLL_LABELS.getOrElse(ACCOUNT_POLL_SECONDS.indexOf(seconds)) {
        "Every ${seconds / 60} minutes"
    }

/**
 * Null finds index 0 and reads "Never". Any other unlisted count falls back, so 90 gives
 * "After 90 days".
 */
fun retentionLabel(days: Int?): String =
    POP_RETENTION_LABELS.getOrElse(POP_RETENTION_DAYS.indexOf(days)) {
        "After $days days"
    }

/**
 * Mail's own settings screen. The page title follows the add-account wizard
 * or the open section ([MailModel.settingsStart] seeds it); back unwinds
 * while the wizard is open or a section other than `"home"` is shown.
 */
@Composable
fun MailAccounts(model: MailModel) {
    // The scheme is read once here and passed down to the helpers, which take it as a parameter
    // instead of reading the theme themselves.
    val scheme = MaterialTheme.colorScheme
    // Collecting the sync state makes this screen recompose when it changes. The same State is
    // handed to the actions, the account cards and the storage limit, which disable their controls
    // while it reports active.
    val syncState = model.sync.state.collectAsState()
    // True while the add-account form is open. It selects the "Add Mail Account" title, hides the
    // Add account button and makes back close the form instead of changing section.
    val adding = rememberSaveable { mutableStateOf(false) }
    // Keyed on `model.settingsStart`: when that value changes, the saved section is dropped and
    // reseeded from it, so opening settings at a different start shows that section.
    val section = rememberSaveable(model.settingsStart) { mutableStateOf(model.settingsStart) }
    val email = rememberSaveable { mutableStateOf("") }
    val displayName = rememberSaveable { mutableStateOf("") }
    val incomingUser = rememberSaveable { mutableStateOf("") }
    val manualIncoming = rememberSaveable { mutableStateOf("") }
    val manualOutgoing = rememberSaveable { mutableStateOf("") }
    val outgoingUser = rememberSaveable { mutableStateOf("") }
    val accountName = rememberSaveable { mutableStateOf("") }
    // These defaults match the reset in the Add account handler. With STARTTLS off, `onConnect`
    // turns 993 into an "imaps" endpoint and 465 into an "smtps" one.
    val manualIncomingPort = rememberSaveable { mutableStateOf("993") }
    val manualOutgoingPort = rememberSaveable { mutableStateOf("465") }
    // False means implicit TLS: `onConnect` picks "imaps", "pop3s" or "smtps". True picks the
    // plain scheme name.
    val incomingStartTls = rememberSaveable { mutableStateOf(false) }
    val outgoingStartTls = rememberSaveable { mutableStateOf(false) }
    // Passwords are only remembered, never written to saved instance state.
    val incomingPassword = remember { mutableStateOf("") }
    // Cleared on back, on cancel, on Add account, on loading an account into the editor, and after
    // connect calls back.
    val outgoingPassword = remember { mutableStateOf("") }
    // Holds "imap" or "pop3". Only "pop3" shows the retention choice, and `onConnect` uses it to
    // pick the pop3 or imap scheme family.
    val manualProtocol = rememberSaveable { mutableStateOf("imap") }
    // 300 seconds is listed, so the form first shows "Every 5 minutes".
    val syncInterval = rememberSaveable { mutableIntStateOf(300) }
    // Null is index 0 of POP_RETENTION_DAYS and reads "Never".
    val retentionDays = rememberSaveable { mutableStateOf<Int?>(null) }
    // While true, `onConnect` sends the incoming password as the outgoing one too, and
    // `outgoingPassword` is ignored.
    val samePassword = rememberSaveable { mutableStateOf(true) }
    // Key of the last discovery, in the form "address:protocol". `discover` sets it before the
    // request, the editor load sets it from the stored account, and Add account empties it.
    val discovered = rememberSaveable { mutableStateOf("") }
    // Plain remember, so the focus flag starts over when the activity is recreated, unlike the
    // saved wizard fields.
    val emailFocused = remember { mutableStateOf(false) }
    // Receives the "source" string of a discovery result. Add account and the editor load both
    // empty it.
    val discoverySource = rememberSaveable { mutableStateOf("") }
    // Starts as true and is passed only to the content slot. The Add account reset does not touch
    // it, so it keeps its value across forms.
    val autoDiscover = rememberSaveable { mutableStateOf(true) }
    // Each section / wizard page keeps its own scroll position.
    val scroll = rememberSaveable(section.value, adding.value, saver = ScrollState.Saver) { ScrollState(0) }

    // Enabled only when back has something to unwind. On "home" with the form closed, system back
    // is not intercepted here.
    BackHandler(enabled = adding.value || section.value != "home") {
        mailAccountsBack(model, incomingPassword, outgoingPassword, adding, section)
    }

    // An open form wins over the section. Any unlisted section, "home" included, gets "Settings".
    val title = if (adding.value) {
        "Add Mail Account"
    } else {
        when (section.value) {
            "accounts" -> "Accounts"
            "storage" -> "Storage"
            "signatures" -> "Signatures"
            "sync" -> "Sync & Notifications"
            "reading" -> "Reading & Gestures"
            else -> "Settings"
        }
    }

    // The second argument is the top-bar back action. It runs the same routine as system back, so
    // both paths clear the passwords before navigating.
    SettingsPage(
        "Mail",
        { mailAccountsBack(model, incomingPassword, outgoingPassword, adding, section) },
        title,
        Modifier.testTag("mail-settings"),
        scrollState = scroll,
        actions = {
            MailAccountsActions(
                scheme, adding, email, displayName, incomingUser, manualIncoming, manualOutgoing,
                outgoingUser, accountName, manualProtocol, syncInterval, retentionDays, manualIncomingPort,
                manualOutgoingPort, incomingStartTls, outgoingStartTls, discovered, discoverySource,
                section, syncState, incomingPassword, outgoingPassword,
            )
        },
    ) {
        // Every lambda captures the same MutableState objects created above, so writes made by
        // discovery, connect, cancel or an account card update this screen directly.
        MailAccountsContent(
            scheme, email, model, incomingUser, outgoingUser, displayName, accountName, samePassword,
            discovered, manualProtocol, manualIncoming, manualIncomingPort, incomingStartTls,
            manualOutgoing, manualOutgoingPort, outgoingStartTls, discoverySource, autoDiscover,
            adding, emailFocused, syncState, incomingPassword, outgoingPassword, section,
            discover = {
                discover(
                    model, email, manualProtocol, discovered, manualIncoming, manualIncomingPort, incomingStartTls,
                    incomingUser, manualOutgoing, manualOutgoingPort, outgoingStartTls, outgoingUser, discoverySource,
                )
            },
            connect = {
                onConnect(
                    model, manualProtocol, incomingStartTls, manualIncoming, manualIncomingPort, outgoingStartTls,
                    manualOutgoing, manualOutgoingPort, accountName, email, incomingUser, outgoingUser, displayName,
                    incomingPassword, samePassword, outgoingPassword, syncInterval, retentionDays, adding,
                )
            },
            cancel = { onCancel(model, incomingPassword, outgoingPassword, adding) },
            syncCopies = { PollAndRetentionSettings(model, syncInterval, retentionDays, scheme, manualProtocol) },
            accountCard = { account, idle ->
                accountEditor(
                    account, scheme, model, manualProtocol, syncInterval, retentionDays, discovered, discoverySource,
                    accountName, email, displayName, manualIncoming, manualIncomingPort, incomingStartTls, incomingUser,
                    manualOutgoing, manualOutgoingPort, outgoingStartTls, outgoingUser, adding, syncState, idle,
                    incomingPassword, outgoingPassword,
                )
            },
            offlineStorage = { StorageSafetyLimit(model, scheme, syncState) },
        )
    }
}

/**
 * Reads a Boolean state. `mailAccountsBack` and `MailAccountsActions` pass the `adding` flag here.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the section state. The back routine and the actions row compare it with "home" and
 * "accounts".
 */
private fun currentPage(state: MutableState<String>): String {
    return state.value
}

/**
 * Reads the name state. `onConnect` uses it for the account name it passes to `model.connect`.
 */
private fun accountName(state: MutableState<String>): String {
    return state.value
}

private fun email(state: MutableState<String>): String {
    return state.value
}

private fun displayName(state: MutableState<String>): String {
    return state.value
}

private fun incomingHost(state: MutableState<String>): String {
    return state.value
}

private fun outgoingHost(state: MutableState<String>): String {
    return state.value
}

private fun incomingUsername(state: MutableState<String>): String {
    return state.value
}

private fun outgoingUsername(state: MutableState<String>): String {
    return state.value
}

private fun incomingPort(state: MutableState<String>): String {
    return state.value
}

private fun outgoingPort(state: MutableState<String>): String {
    return state.value
}

private fun incomingSecure(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setIncomingSecure(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun outgoingSecure(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOutgoingSecure(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun incomingPassword(state: MutableState<String>): String {
    return state.value
}

private fun outgoingPassword(state: MutableState<String>): String {
    return state.value
}

private fun password(state: MutableState<String>): String {
    return state.value
}

/**
 * Reads the int value of a MutableIntState without boxing.
 */
private fun timeout(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Reads a nullable Int state, where null is a valid value rather than a missing one.
 */
private fun syncInterval(state: MutableState<Int?>): Int? {
    return state.value
}

private fun editing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun credentialKey(state: MutableState<String>): String {
    return state.value
}

private fun passwordVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPasswordVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun source(state: MutableState<String>): String {
    return state.value
}

private fun testingConnection(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setTestingConnection(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Empties both password fields. `clearPasswords` further down delegates here, so every password
 * wipe on this screen runs through this function.
 */
private fun clearPassword(incomingPassword: MutableState<String>, outgoingPassword: MutableState<String>) {
    setIncomingPassword(incomingPassword, "")
    setOutgoingPassword(outgoingPassword, "")
}

// Accessors of the form state for the add-account wizard, the connect handler and the account editor.
private fun setIncomingPassword(state: MutableState<String>, value: String) { state.value = value }
private fun setOutgoingPassword(state: MutableState<String>, value: String) { state.value = value }
private fun setIncomingHost(state: MutableState<String>, value: String) { state.value = value }
private fun setIncomingPort(state: MutableState<String>, value: String) { state.value = value }
private fun setIncomingUsername(state: MutableState<String>, value: String) { state.value = value }
private fun setOutgoingHost(state: MutableState<String>, value: String) { state.value = value }
private fun setOutgoingPort(state: MutableState<String>, value: String) { state.value = value }
private fun setOutgoingUsername(state: MutableState<String>, value: String) { state.value = value }
private fun setSource(state: MutableState<String>, value: String) { state.value = value }
private fun setCurrentPage(state: MutableState<String>, value: String) { state.value = value }
private fun setEmail(state: MutableState<String>, value: String) { state.value = value }
private fun setDisplayName(state: MutableState<String>, value: String) { state.value = value }
private fun setIncomingProtocol(state: MutableState<String>, value: String) { state.value = value }
/**
 * Writes the `adding` flag. True opens the add-account form and false closes it.
 */
private fun setDialogVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
private fun emailAddressOf(state: MutableState<String>): String = state.value
private fun incomingUsernameOf(state: MutableState<String>): String = state.value
private fun incomingHostOf(state: MutableState<String>): String = state.value
private fun outgoingHostOf(state: MutableState<String>): String = state.value
private fun outgoingUsernameOf(state: MutableState<String>): String = state.value
private fun incomingPortOf(state: MutableState<String>): String = state.value
private fun outgoingPortOf(state: MutableState<String>): String = state.value
private fun incomingStartTlsOf(state: MutableState<Boolean>): Boolean = state.value
private fun outgoingStartTlsOf(state: MutableState<Boolean>): Boolean = state.value
private fun passwordOf(state: MutableState<String>): String = state.value
private fun outgoingPasswordOf(state: MutableState<String>): String = state.value
private fun protocolOf(state: MutableState<String>): String = state.value
private fun pollSecondsOf(state: MutableIntState): Int = state.intValue
private fun retentionDaysOf(state: MutableState<Int?>): Int? = state.value
private fun sameOutgoingPasswordOf(state: MutableState<Boolean>): Boolean = state.value
/**
 * Same effect as `clearPassword`. `onConnect` and `onCancel` call it under this name.
 */
private fun clearPasswords(password: MutableState<String>, outgoingPassword: MutableState<String>) = clearPassword(password, outgoingPassword)
private fun setPollSeconds(state: MutableIntState, seconds: Int) { state.intValue = seconds }
private fun setRetentionDays(state: MutableState<Int?>, days: Int?) { state.value = days }
private fun setProtocol(state: MutableState<String>, value: String) { state.value = value }
private fun setInterval(state: MutableIntState, value: Int) { state.intValue = value }
private fun setRetention(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setEmailKey(state: MutableState<String>, value: String) { state.value = value }
private fun setName(state: MutableState<String>, value: String) { state.value = value }
private fun setSenderName(state: MutableState<String>, value: String) { state.value = value }
private fun setHost(state: MutableState<String>, value: String) { state.value = value }
private fun setPort(state: MutableState<String>, value: String) { state.value = value }
private fun setUsername(state: MutableState<String>, value: String) { state.value = value }
private fun setSmtpHost(state: MutableState<String>, value: String) { state.value = value }
private fun setSmtpPort(state: MutableState<String>, value: String) { state.value = value }
private fun setSmtpUsername(state: MutableState<String>, value: String) { state.value = value }

// Looks up server settings for the address and fills the form from the result.
private fun discover(
    model: MailModel,
    email: MutableState<String>,
    protocol: MutableState<String>,
    discovered: MutableState<String>,
    incomingHost: MutableState<String>,
    incomingPort: MutableState<String>,
    incomingStartTls: MutableState<Boolean>,
    incomingUsername: MutableState<String>,
    outgoingHost: MutableState<String>,
    outgoingPort: MutableState<String>,
    outgoingStartTls: MutableState<Boolean>,
    outgoingUsername: MutableState<String>,
    source: MutableState<String>,
) {
    // Needs an "@" followed by a non-blank remainder after the first "@", and no connect in
    // progress. "alice" and "alice@" start nothing, and nothing is written to `discovered`.
    if (email(email).run { contains("@") && substringAfter("@").isNotBlank() } && !model.connecting) {
        // The key is written before the request is issued, so it records the attempt even when no
        // callback follows.
        setEmailKey(discovered, email(email) + ":" + protocolOf(protocol))
        // The form is filled only inside the callback. Until it runs, the fields keep whatever the
        // user typed.
        model.discover(email(email), protocolOf(protocol)) { value ->
            val incoming = value.getJSONObject("incoming")
            val outgoing = value.getJSONObject("outgoing")
            val incomingUri = Uri.parse(incoming.getString("endpoint"))
            val outgoingUri = Uri.parse(outgoing.getString("endpoint"))
            setIncomingHost(incomingHost, incomingUri.host.orEmpty())
            // Android's `Uri.getPort` returns -1 when the endpoint has no port, and that value is
            // written as text.
            setIncomingPort(incomingPort, incomingUri.port.toString())
            setIncomingSecure(incomingStartTls, incomingUri.scheme in listOf("imap", "pop3"))
            setIncomingUsername(incomingUsername, incoming.getString("username"))
            setOutgoingHost(outgoingHost, outgoingUri.host.orEmpty())
            setOutgoingPort(outgoingPort, outgoingUri.port.toString())
            // Only a plain "smtp" scheme sets STARTTLS on. "smtps" or any other scheme sets it
            // off.
            setOutgoingSecure(outgoingStartTls, outgoingUri.scheme == "smtp")
            setOutgoingUsername(outgoingUsername, outgoing.getString("username"))
            // Stored only in the source state, which the content slot receives.
            setSource(source, value.getString("source"))
        }
    }
}

/**
 * Back works in order of precedence: an open add-account form is closed and the sync cancelled
 * first, then a page other than "home" returns to "home", and only on "home" are the settings
 * closed.
 */
private fun mailAccountsBack(
    model: MailModel,
    incomingPassword: MutableState<String>,
    outgoingPassword: MutableState<String>,
    adding: MutableState<Boolean>,
    section: MutableState<String>,
) {
    // Runs on every back, including a back that only leaves a section, so typed passwords never
    // survive leaving the form.
    clearPassword(incomingPassword, outgoingPassword)
    if (isBusy(adding)) {
        setDialogVisible(adding, false)
        // The sync is cancelled only when back closes an open form.
        model.sync.cancel()
    } else if (currentPage(section) != "home") {
        setCurrentPage(section, "home")
    } else {
        // Reached only on "home" with the form closed. Because the top-bar back also calls this
        // routine, there it closes settings even though BackHandler is disabled on "home".
        model.closeSettings()
    }
}

/**
 * Top-bar action row. It reads the activity state only to disable the button while the activity
 * reports active, and writes each form state it receives. The positional arguments in
 * `MailAccounts` must line up with these parameters: `manualIncoming` arrives as `incomingHost`
 * and `manualProtocol` as `incomingProtocol`. `samePassword` and `autoDiscover` are not passed in,
 * so they keep their previous values when a new form opens.
 */
@Composable
private fun RowScope.MailAccountsActions(
    scheme: ColorScheme,
    adding: MutableState<Boolean>,
    email: MutableState<String>,
    displayName: MutableState<String>,
    incomingUsername: MutableState<String>,
    incomingHost: MutableState<String>,
    outgoingHost: MutableState<String>,
    outgoingUsername: MutableState<String>,
    accountName: MutableState<String>,
    incomingProtocol: MutableState<String>,
    pollSeconds: MutableIntState,
    retentionDays: MutableState<Int?>,
    incomingPort: MutableState<String>,
    outgoingPort: MutableState<String>,
    incomingStartTls: MutableState<Boolean>,
    outgoingStartTls: MutableState<Boolean>,
    discovered: MutableState<String>,
    source: MutableState<String>,
    currentPage: MutableState<String>,
    activityState: State<MailActivity>,
    incomingPassword: MutableState<String>,
    outgoingPassword: MutableState<String>,
) {
    // The button shows only on the "accounts" page while the add-account form is closed. Setting
    // adding in the click handler hides it again until the form is closed.
    if (!isBusy(adding) && currentPage(currentPage) == "accounts") {
        // Each click resets the whole form to fresh-account defaults: IMAP on port 993, outgoing
        // port 465, poll interval 300 s, no retention, both STARTTLS flags off, and an empty
        // discovered key and discovery source.
        TextButton(
            onClick = {
                clearPassword(incomingPassword, outgoingPassword)
                setDialogVisible(adding, true)
                setEmail(email, "")
                setName(accountName, "")
                setDisplayName(displayName, "")
                setIncomingHost(incomingHost, "")
                setOutgoingHost(outgoingHost, "")
                setIncomingUsername(incomingUsername, "")
                setOutgoingUsername(outgoingUsername, "")
                setIncomingProtocol(incomingProtocol, "imap")
                setPollSeconds(pollSeconds, 300)
                setRetentionDays(retentionDays, null)
                setIncomingPort(incomingPort, "993")
                setOutgoingPort(outgoingPort, "465")
                setIncomingSecure(incomingStartTls, false)
                setOutgoingSecure(outgoingStartTls, false)
                setEmailKey(discovered, "")
                setSource(source, "")
            },
            modifier = Modifier.testTag("add-mail-account"),
            enabled = !mailActivity(activityState).active,
            colors = ButtonDefaults.textButtonColors(
                contentColor = scheme.onSurface,
            ),
        ) { Text("Add account") }
    }
}

/**
 * Poll and POP retention choices shown inside the form through the `syncCopies` slot. They write
 * to the form state only, and `onConnect` later reads them. Both choices are disabled while
 * `model.connecting` is true.
 */
@Composable
private fun ColumnScope.PollAndRetentionSettings(
    model: MailModel,
    pollSeconds: MutableIntState,
    retentionDays: MutableState<Int?>,
    scheme: ColorScheme,
    protocol: MutableState<String>,
) {
    // `remember(pollSeconds)` keeps the selection lambda across recompositions and rebuilds it
    // only if the state object changes. The chosen index maps through ACCOUNT_POLL_SECONDS, so
    // index 3 stores 900.
    MailPreferenceChoice("Check for new mail", pollLabel(pollSecondsOf(pollSeconds)), "account-poll-interval", ACCOUNT_POLL_LABELS, !model.connecting, remember(pollSeconds) { { index: Int -> setPollSeconds(pollSeconds, ACCOUNT_POLL_SECONDS[index]) } })
    // The retention choice appears only for "pop3". `onConnect` still passes `retentionDays` for
    // either protocol.
    if (protocolOf(protocol) == "pop3") {
        // The index maps through POP_RETENTION_DAYS, so index 0 stores null ("Never") and index 4
        // stores 30.
        MailPreferenceChoice("Remove server copies", retentionLabel(retentionDaysOf(retentionDays)), "pop3-retention", POP_RETENTION_LABELS, !model.connecting, remember(retentionDays) { { index: Int -> setRetentionDays(retentionDays, POP_RETENTION_DAYS[index]) } })
        Text("Never is recommended on mobile. If enabled, retention starts after successful download and requires a complete local copy. Trash only changes this device. POP3 downloads Inbox; folders and flags stay local.", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    Text("While Mail is open, checks follow this account interval. In the background, Android schedules checks at the interval in Sync & Notifications (at least 15 minutes). Manually disables scheduled checks for this account.", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Builds the incoming and outgoing endpoint URLs from the form fields and passes them, with
 * credentials and sync choices, to `model.connect`. The form closes only when connect invokes the
 * completion lambda.
 */
private fun onConnect(
    model: MailModel,
    protocol: MutableState<String>,
    incomingStartTls: MutableState<Boolean>,
    incomingHost: MutableState<String>,
    incomingPort: MutableState<String>,
    outgoingStartTls: MutableState<Boolean>,
    outgoingHost: MutableState<String>,
    outgoingPort: MutableState<String>,
    name: MutableState<String>,
    emailAddress: MutableState<String>,
    incomingUsername: MutableState<String>,
    outgoingUsername: MutableState<String>,
    sender: MutableState<String>,
    incomingPassword: MutableState<String>,
    sameOutgoingPassword: MutableState<Boolean>,
    outgoingPassword: MutableState<String>,
    pollSeconds: MutableIntState,
    retentionDays: MutableState<Int?>,
    adding: MutableState<Boolean>,
) {
    // The STARTTLS flag picks the plain scheme and its absence the implicit-TLS one. "pop3" with
    // STARTTLS off gives "pop3s", and "imap" with it on gives "imap". Any protocol other than
    // "pop3" falls into the imap pair.
    val incomingScheme = if (protocolOf(protocol) == "pop3") if (incomingStartTlsOf(incomingStartTls)) "pop3" else "pop3s" else if (incomingStartTlsOf(incomingStartTls)) "imap" else "imaps"
    val incomingUrl = "$incomingScheme://${incomingHostOf(incomingHost).trim()}:${incomingPortOf(incomingPort)}"
    val outgoingUrl = "${if (outgoingStartTlsOf(outgoingStartTls)) "smtp" else "smtps"}://${outgoingHostOf(outgoingHost).trim()}:${outgoingPortOf(outgoingPort)}"
    // Arguments are positional. When the same-password flag is true, the incoming password is
    // passed in both password slots, so whatever sits in the outgoing password field is not sent.
    model.connect(accountName(name), emailAddressOf(emailAddress), displayName(sender), incomingUrl, incomingUsernameOf(incomingUsername), outgoingUrl, outgoingUsernameOf(outgoingUsername), passwordOf(incomingPassword), if (sameOutgoingPasswordOf(sameOutgoingPassword)) passwordOf(incomingPassword) else outgoingPasswordOf(outgoingPassword), protocolOf(protocol), pollSecondsOf(pollSeconds), retentionDaysOf(retentionDays)) {
        // Passwords and the form stay as they are until connect invokes this callback.
        clearPasswords(incomingPassword, outgoingPassword)
        // Closing the form also brings back the Add account button and lets back change section
        // again.
        setDialogVisible(adding, false)
    }
}

/**
 * The passwords are cleared and the form closed before sync is cancelled.
 */
private fun onCancel(model: MailModel, incomingPassword: MutableState<String>, outgoingPassword: MutableState<String>, adding: MutableState<Boolean>) {
    clearPasswords(incomingPassword, outgoingPassword)
    setDialogVisible(adding, false)
    model.sync.cancel()
}

/**
 * Card for one stored account. Switches and choices write straight through the model (`enabled`,
 * `accountSync`, `window`, `accountIdleEnabled`), while the load button copies the account into
 * the shared form drafts and opens the form. Every control except the IDLE toggle is disabled
 * while the session reports active. When a stored endpoint has no port, the load falls back by
 * scheme: "pop3" 110, "pop3s" 995, "imap" 143, anything else 993, and the outgoing side 465.
 */
@Composable
private fun accountEditor(
    account: MailAccount,
    scheme: ColorScheme,
    model: MailModel,
    protocol: MutableState<String>,
    pollSeconds: MutableIntState,
    retentionDays: MutableState<Int?>,
    discovered: MutableState<String>,
    discoverySource: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    senderName: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    incomingStartTls: MutableState<Boolean>,
    username: MutableState<String>,
    smtpHost: MutableState<String>,
    smtpPort: MutableState<String>,
    outgoingStartTls: MutableState<Boolean>,
    smtpUsername: MutableState<String>,
    adding: MutableState<Boolean>,
    session: State<MailActivity>,
    idleStatus: State<Map<String, String>>,
    incomingPassword: MutableState<String>,
    outgoingPassword: MutableState<String>,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(account.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(account.email, color = scheme.onSurfaceVariant)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Enabled", Modifier.weight(1f))
            // Each flip calls `model.enabled` at once. The card shows `account.enabled` as passed
            // in, not a local copy.
            Switch(
                account.enabled,
                { value -> model.enabled(account, value) },
                enabled = !session.value.active,
            )
        }
        // `Locale.ROOT` keeps the uppercasing independent of the device language, so "imap" always
        // renders as "IMAP".
        Text(account.protocol.uppercase(Locale.ROOT), color = scheme.onSurfaceVariant)
        // The chosen interval goes through `selectPollInterval`, which keeps the account's current
        // retention.
        MailPreferenceChoice(
            label = "Check for new mail",
            selected = pollLabel(account.intervalSeconds),
            tag = "poll:${account.id}",
            choices = ACCOUNT_POLL_LABELS,
            enabled = !session.value.active,
            select = { index -> selectPollInterval(model, account, index) },
        )
        // Only "pop3" gets retention. Every other protocol takes the IMAP branch, with live
        // updates and an offline window.
        if (account.protocol == "pop3") {
            MailPreferenceChoice(
                label = "Remove server copies",
                selected = retentionLabel(account.deleteAfterDays),
                tag = "retention:${account.id}",
                choices = POP_RETENTION_LABELS,
                enabled = !session.value.active,
                select = { index -> selectRetention(model, account, index) },
            )
            Text(
                "Local folders and flags. Server retention begins after successful download; Trash never immediately deletes server copies.",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Reads the per-account IDLE flag by id and writes it with the account overload.
            // Unlike the other controls, it stays enabled during an active session.
            SettingsToggle(
                "IMAP live updates",
                model.accountIdleEnabled(account.id),
                { enabled -> model.accountIdleEnabled(account, enabled) },
                "Use IDLE for immediate Inbox updates while Mail is open. Scheduled checks stay independent.",
                modifier = Modifier.testTag("imap-idle:${account.id}"),
            )
            // The first failing condition wins. An account that is disabled while Automatic
            // updates is also off shows the "account disabled" message. Only when all checks pass
            // is the live status taken from the map by account id, with a default text when it has
            // no entry.
            val liveUpdateStatus = when {
                !model.accountIdleEnabled(account.id) -> "Live updates off for this account; scheduled checks continue"
                !account.enabled -> "Live updates paused: account disabled"
                !model.automatic -> "Live updates paused: turn on Automatic updates in Sync & notifications"
                !model.imapIdle -> "Live updates paused: turn on the IMAP IDLE master switch in Sync & notifications"
                // An interval of 0 is the "Manually" entry of ACCOUNT_POLL_SECONDS.
                account.intervalSeconds == 0 -> "Live updates paused: this account is set to Manually"
                else -> idleStatus.value[account.id] ?: "Starts when Mail is open and connected"
            }
            Text(
                liveUpdateStatus,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("imap-idle-status:${account.id}"),
            )
            // A window value missing from DOWNLOAD_WINDOWS reads as "All mail". A selection stores
            // DOWNLOAD_WINDOWS at the chosen index through `model.window`.
            MailPreferenceChoice(
                label = "Keep offline",
                selected = DOWNLOAD_LABELS.getOrElse(DOWNLOAD_WINDOWS.indexOf(account.window)) { "All mail" },
                tag = "download-window:${account.id}",
                choices = DOWNLOAD_LABELS,
                enabled = !session.value.active,
                select = { index -> model.window(account, DOWNLOAD_WINDOWS[index]) },
            )
            Text(
                "Downloads mail within this period. Search on server can find and open older messages when connected. Reducing the period keeps mail already cached and never deletes server mail.",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Copies the stored account into the editor drafts. Both password drafts are cleared, and
        // the button text tells the user that saving keeps the connected password. getString throws
        // if an endpoint has no "username".
        TextButton(
            onClick = {
                setProtocol(protocol, account.protocol)
                setInterval(pollSeconds, account.intervalSeconds)
                setRetention(retentionDays, account.deleteAfterDays)
                setEmailKey(discovered, "${account.email}:${account.protocol}")
                setSource(discoverySource, "")
                setName(name, account.name)
                setEmail(email, account.email)
                setSenderName(senderName, account.senderName)
                val incoming = Uri.parse(account.incoming.optString("endpoint"))
                val outgoing = Uri.parse(account.outgoing.optString("endpoint"))
                setHost(host, incoming.host.orEmpty())
                setPort(port, incoming.port.takeIf { it > 0 }?.toString() ?: when (incoming.scheme) { "pop3" -> "110"; "pop3s" -> "995"; "imap" -> "143"; else -> "993" })
                setIncomingSecure(incomingStartTls, incoming.scheme in listOf("imap", "pop3"))
                setUsername(username, account.incoming.getString("username"))
                setSmtpHost(smtpHost, outgoing.host.orEmpty())
                setSmtpPort(smtpPort, outgoing.port.takeIf { it > 0 }?.toString() ?: "465")
                setOutgoingSecure(outgoingStartTls, outgoing.scheme == "smtp")
                setSmtpUsername(smtpUsername, account.outgoing.getString("username"))
                clearPassword(incomingPassword, outgoingPassword)
                setDialogVisible(adding, true)
            },
            enabled = !session.value.active,
        ) {
            // The load sets `adding` to true, which switches the page to the add-account form with
            // the copied values and empty password fields.
            Text("Load settings into editor — saving keeps the connected password")
        }
    }
}

/**
 * Only the interval changes, and the stored retention is passed back unchanged. Index 5 stores
 * 3600.
 */
private fun selectPollInterval(model: MailModel, account: MailAccount, index: Int) {
    model.accountSync(account, ACCOUNT_POLL_SECONDS[index], account.deleteAfterDays)
}

/**
 * Only the retention changes, and the stored interval is passed back unchanged. Index 0 stores
 * null, which reads "Never".
 */
private fun selectRetention(model: MailModel, account: MailAccount, index: Int) {
    model.accountSync(account, account.intervalSeconds, POP_RETENTION_DAYS[index])
}

/**
 * Collapsible cache-limit choice. The expanded flag survives recreation because it is saved. The
 * choice is disabled while the activity reports active.
 */
@Composable
private fun StorageSafetyLimit(model: MailModel, scheme: ColorScheme, activityState: State<MailActivity>) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }, modifier = Modifier.testTag("advanced-storage")) {
        Text(if (expanded) "Hide storage safety limit" else "Advanced storage safety limit")
    }
    if (expanded) {
        // Values in whole GiB. The chosen number is passed to `model.cacheLimit` as is, with no
        // conversion to bytes here.
        val limits = listOf(1, 2, 5, 10, 20, 50)
        // The stored limit is in bytes; it is shown in whole GiB.
        val current = "${(model.snapshot?.cacheLimit ?: 0L) / 1024L / 1024L / 1024L} GiB"
        // The index picks from `limits`, so index 3 requests 10. The label is built from the
        // stored value, so a stored value outside the list still shows its own GiB count.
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

/**
 * Passes the title and content straight to the shared SettingsGroup.
 */
@Composable
fun MailSettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    SettingsGroup(title, content)
}

/**
 * `section` is used only in the test tag, as "settings-section-<section>". The navigation itself
 * is left to `open`.
 */
@Composable
internal fun MailSettingsLink(title: String, subtitle: String, section: String, open: () -> Unit) {
    SettingsLink(title, subtitle, open, Modifier.testTag("settings-section-$section"))
}

/**
 * Single-line field with autocorrect off. The caller's modifier comes first, then full width and
 * the test tag are added after it.
 */
@Composable
internal fun AccountField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Only the keyboard type varies by caller, and it defaults to plain text.
    val options = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType)
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth().testTag(tag),
        enabled = enabled,
        label = { Text(label) },
        keyboardOptions = options,
        singleLine = true,
    )
}

/**
 * Masked single-line field. It has no modifier parameter, so it always fills the width, and
 * callers must pass `enabled` explicitly.
 */
@Composable
internal fun AccountPassword(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    enabled: Boolean,
) {
    // The password keyboard type with autocorrect off. The mask itself comes from
    // PasswordVisualTransformation below.
    val options = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password)
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = options,
        singleLine = true,
    )
}
