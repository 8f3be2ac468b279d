package io.github.quatetix.mail

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentPage(state: MutableState<String>): String {
    return state.value
}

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

private fun timeout(state: MutableIntState): Int {
    return state.intValue
}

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

private fun clearPassword(incomingPassword: MutableState<String>, outgoingPassword: MutableState<String>) {
    setIncomingPassword(incomingPassword, "")
    setOutgoingPassword(outgoingPassword, "")
}

// Looks up server settings for the address and fills the form from the result.
private fun discover(
    model: MailModel,
    email: MutableState<String>,
    password: MutableState<String>,
    credentialKey: MutableState<String>,
    incomingHost: MutableState<String>,
    incomingPort: MutableState<String>,
    incomingSecure: MutableState<Boolean>,
    incomingUsername: MutableState<String>,
    outgoingHost: MutableState<String>,
    outgoingPort: MutableState<String>,
    outgoingSecure: MutableState<Boolean>,
    outgoingUsername: MutableState<String>,
    source: MutableState<String>,
) {
    // Discovery runs only when the address has an "@" followed by a non-blank domain and no
    // connection is already in progress; otherwise nothing changes.
    if (email(email).run { contains("@") && substringAfter("@").isNotBlank() } && !model.connecting) {
        setCredentialKey(credentialKey, email(email) + ":" + password(password))
        model.discover(email(email), password(password)) { value ->
            val incoming = value.getJSONObject("incoming")
            val outgoing = value.getJSONObject("outgoing")
            val incomingUri = Uri.parse(incoming.getString("endpoint"))
            val outgoingUri = Uri.parse(outgoing.getString("endpoint"))
            setIncomingHost(incomingHost, incomingUri.host.orEmpty())
            // Uri.getPort returns -1 when the endpoint has no port, so the field then holds "-1".
            setIncomingPort(incomingPort, incomingUri.port.toString())
            // Only the exact schemes "imap" or "pop3" set this to true; any other scheme, or a
            // different letter case, sets it to false.
            setIncomingSecure(incomingSecure, incomingUri.scheme in listOf("imap", "pop3"))
            setIncomingUsername(incomingUsername, incoming.getString("username"))
            setOutgoingHost(outgoingHost, outgoingUri.host.orEmpty())
            setOutgoingPort(outgoingPort, outgoingUri.port.toString())
            // Only the exact scheme "smtp" sets this to true.
            setOutgoingSecure(outgoingSecure, outgoingUri.scheme == "smtp")
            setOutgoingUsername(outgoingUsername, outgoing.getString("username"))
            setSource(source, value.getString("source"))
        }
    }
}

/**
 * Back works in order of precedence: a busy form cancels the sync first, then a page other than
 * "home" returns to "home", and only on "home" are the settings closed.
 */
private fun back(
    model: MailModel,
    incomingPassword: MutableState<String>,
    outgoingPassword: MutableState<String>,
    busy: MutableState<Boolean>,
    currentPage: MutableState<String>,
) {
    // Both passwords are cleared on every back, whichever branch follows.
    clearPassword(incomingPassword, outgoingPassword)
    if (isBusy(busy)) {
        setBusy(busy, false)
        model.sync.cancel()
    } else if (currentPage(currentPage) != "home") {
        setCurrentPage(currentPage, "home")
    } else {
        model.closeSettings()
    }
}

@Composable
private fun RowScope.addAccountButton(
    scheme: ColorScheme,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    displayName: MutableState<String>,
    incomingHost: MutableState<String>,
    outgoingHost: MutableState<String>,
    incomingUsername: MutableState<String>,
    outgoingUsername: MutableState<String>,
    incomingProtocol: MutableState<String>,
    timeout: MutableIntState,
    syncInterval: MutableState<Int?>,
    incomingPort: MutableState<String>,
    outgoingPort: MutableState<String>,
    incomingSecure: MutableState<Boolean>,
    outgoingSecure: MutableState<Boolean>,
    credentialKey: MutableState<String>,
    source: MutableState<String>,
    currentPage: MutableState<String>,
    activityState: State<MailActivity>,
    incomingPassword: MutableState<String>,
    outgoingPassword: MutableState<String>,
) {
    // The button shows only on the "accounts" page while not busy. Setting busy in the click
    // handler hides it again until busy is cleared.
    if (!isBusy(busy) && currentPage(currentPage) == "accounts") {
        // Each click resets the whole form to fresh-account defaults: IMAP on port 993, outgoing
        // port 465, timeout 300, no sync interval, both secure flags off, and an empty key and
        // source.
        TextButton(
            onClick = {
                clearPassword(incomingPassword, outgoingPassword)
                setBusy(busy, true)
                setEmail(email, "")
                setPassword(password, "")
                setDisplayName(displayName, "")
                setIncomingHost(incomingHost, "")
                setOutgoingHost(outgoingHost, "")
                setIncomingUsername(incomingUsername, "")
                setOutgoingUsername(outgoingUsername, "")
                setIncomingProtocol(incomingProtocol, "imap")
                setTimeout(timeout, 300)
                setSyncInterval(syncInterval, null)
                setIncomingPort(incomingPort, "993")
                setOutgoingPort(outgoingPort, "465")
                setIncomingSecure(incomingSecure, false)
                setOutgoingSecure(outgoingSecure, false)
                setCredentialKey(credentialKey, "")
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
