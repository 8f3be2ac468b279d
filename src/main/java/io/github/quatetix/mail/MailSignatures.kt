/*
 * Draws the Signatures settings for one chosen account: the saved signatures with a preview, an
 * add or edit form, delete with confirmation, and the default choices for new mail and replies.
 * The set is loaded through the model when the account changes and read from model.signatureSets.
 * Every change goes through the local save helper, which applies it to a copy of the loaded set
 * and passes the whole set to saveSignatures. The form and delete state are keyed by account id,
 * so switching account drops any open form or dialog.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Settings → Signatures, per account: the saved signatures with a formatted preview, a form that adds one or edits
 * the name and formatted text of one, deletion after a confirmation, and the defaults for new mail and replies.
 * Every change saves the account's whole set, with the revision it was read at.
 */
@Composable
fun MailSignatures(model: MailModel) {
    val scheme = MaterialTheme.colorScheme
    val accounts = model.snapshot?.accounts.orEmpty()
    // Id of the account picked in the selector; null until the user picks one.
    var chosen by rememberSaveable { mutableStateOf<String?>(null) }
    // Falls back to the first account when nothing is picked or the picked id is no longer in the
    // list.
    val account = accounts.firstOrNull { it.id == chosen } ?: accounts.firstOrNull()
    // Returns before the load effect, so nothing is loaded while there are no accounts.
    if (account == null) {
        Text("Add an account to create signatures.", color = scheme.onSurfaceVariant)
        return
    }
    // Loads the account's set again each time the shown account changes.
    LaunchedEffect(account.id) { model.loadSignatures(account.id) }
    // Null until the set for this account has loaded, which keeps every control disabled through
    // enabled.
    val set = model.signatureSets[account.id]?.optJSONObject("set")
    val signatures = set?.optJSONArray("signatures")?.objects().orEmpty()
    // null while no form is open, "" for a new signature, otherwise the id being edited.
    var editing by rememberSaveable(account.id) { mutableStateOf<String?>(null) }
    var name by rememberSaveable(account.id) { mutableStateOf("") }
    var html by rememberSaveable(account.id) { mutableStateOf("") }
    var deleting by rememberSaveable(account.id) { mutableStateOf<String?>(null) }
    val enabled = set != null && !model.signatureBusy

    // Applies change to the copy of the loaded set and hands that to saveSignatures with done as
    // its completion; with no loaded set it returns without saving.
    fun save(change: (JSONObject) -> Unit, done: () -> Unit = {}) {
        val changed = set?.copy() ?: return
        change(changed)
        model.saveSignatures(account.id, changed, done)
    }

    // Name of the signature with the given id; a null id, or one naming no listed signature, gives
    // "No signature".
    fun nameOf(id: String?): String =
        signatures.firstOrNull { it.getString("id") == id }?.getString("name") ?: "No signature"

    Column(Modifier.fillMaxWidth().testTag("mail-signatures"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Picking an index stores that account's id, which resets the keyed form state below.
        MailPreferenceChoice("Account", account.name, "signature-account", accounts.map { it.name }) { index ->
            chosen = accounts[index].id
        }
        MailSettingsCard("Defaults") {
            // Choice 0 is "No signature", so signature i sits at index i + 1.
            val choices = listOf("No signature") + signatures.map { it.getString("name") }
            // The same control serves both default keys, writing to "default_new" or
            // "default_reply".
            for ((key, label) in listOf("default_new" to "New messages", "default_reply" to "Replies")) {
                // Index 0 stores JSON null; index 2, for example, stores the id of signatures[1].
                MailPreferenceChoice(label, nameOf(set?.optional(key)), "signature-$key", choices, enabled) { index ->
                    save({ it.put(key, if (index == 0) JSONObject.NULL else signatures[index - 1].getString("id")) })
                }
            }
        }
        MailSettingsCard("Signatures") {
            if (signatures.isEmpty()) {
                Text("No signatures yet.", color = scheme.onSurfaceVariant)
            }
            for (signature in signatures) {
                val id = signature.getString("id")
                Column(Modifier.fillMaxWidth().testTag("signature:$id"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(signature.getString("name"), fontWeight = FontWeight.SemiBold)
                    Text(
                        formattedMailText(signature.optString("text"), signature.optJSONArray("styles"), scheme.primary),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            {
                                // Editing prefills the form; an entry without "html" starts from
                                // its plain "text".
                                editing = id
                                name = signature.getString("name")
                                html = signature.optString("html", signature.optString("text"))
                            },
                            Modifier.testTag("edit-signature:$id"),
                            enabled = enabled && editing == null,
                            content = editButtonContent,
                        )
                        TextButton(
                            { deleting = id },
                            Modifier.testTag("delete-signature:$id"),
                            enabled = enabled && editing == null,
                            content = deleteButtonContent,
                        )
                    }
                }
            }
            // Add is hidden while a form is open; an empty editing id marks the form as a new
            // signature.
            if (editing == null) {
                TextButton(
                    {
                        editing = ""
                        name = ""
                        html = ""
                    },
                    Modifier.testTag("add-signature"),
                    enabled = enabled,
                    content = addSignatureButtonContent,
                )
            }
        }
        editing?.let { id ->
            MailSettingsCard(if (id.isEmpty()) "New signature" else "Edit signature") {
                // Both fields lock while a save is in progress.
                OutlinedTextField(
                    name,
                    { name = it },
                    Modifier.fillMaxWidth().testTag("signature-name"),
                    enabled = !model.signatureBusy,
                    label = nameLabel,
                    singleLine = true,
                )
                OutlinedTextField(
                    html,
                    { html = it },
                    Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("signature-text"),
                    enabled = !model.signatureBusy,
                    label = { Text("Signature") },
                    supportingText = { Text("Format with HTML tags such as <b>, <i>, <u> or <a href>. Line breaks stay.") },
                )
                // Typed line breaks are kept as breaks; the rest is read as HTML.
                val parsed = remember(html) { runCatching { signatureFromHtml(html.replace("\n", "<br>")) } }
                // A parse failure shows its message under the field and leaves Save disabled.
                parsed.exceptionOrNull()?.let { failure ->
                    Text(failure.message.orEmpty(), color = scheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // The preview appears only when the parsed text is not empty.
                parsed.getOrNull()?.takeIf { it.first.isNotEmpty() }?.let { (text, styles) ->
                    Text(formattedMailText(text, styles, scheme.primary), Modifier.testTag("signature-preview"))
                }
                draftsKeepSignatureText()
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ editing = null }, Modifier.testTag("cancel-signature"), content = cancelEditButtonContent)
                    Button(
                        {
                            // Without a parse result the button does nothing.
                            val (text, styles) = parsed.getOrNull() ?: return@Button
                            // A new signature gets a random UUID; an edited one keeps its id.
                            val saved = id.ifEmpty { UUID.randomUUID().toString() }
                            // An edited entry keeps any other keys it holds.
                            val entry = (signatures.firstOrNull { it.getString("id") == saved }?.copy() ?: JSONObject())
                                .put("id", saved).put("name", name.trim()).put("text", text).put("styles", styles).put("html", html)
                            // A new entry is appended after the others; an edited entry replaces
                            // the old one in place, so the list order holds.
                            save({ changed ->
                                val others = signatures.filter { it.getString("id") != saved }
                                changed.put(
                                    "signatures",
                                    JSONArray(if (id.isEmpty()) others + entry else signatures.map { if (it.getString("id") == saved) entry else it }),
                                )
                            }) { editing = null }
                        },
                        Modifier.testTag("save-signature"),
                        enabled = enabled && name.isNotBlank() && parsed.getOrNull()?.first?.isNotBlank() == true,
                        content = saveActionContent,
                    )
                }
            }
        }
    }
    deleting?.let { id ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(
                    {
                        // Removes the signature with this id from the copy's list.
                        save({ changed ->
                            changed.put("signatures", JSONArray(signatures.filter { it.getString("id") != id }))
                            // A default that named the deleted signature falls back to no signature.
                            for (key in listOf("default_new", "default_reply")) {
                                if (changed.optional(key) == id) changed.put(key, JSONObject.NULL)
                            }
                        }) { deleting = null }
                    },
                    Modifier.testTag("confirm-delete-signature"),
                    enabled = enabled,
                    content = deleteErrorButtonContent,
                )
            },
            dismissButton = { TextButton({ deleting = null }, content = cancelDeleteButtonContent) },
            title = { Text("Delete \u201c${nameOf(id)}\u201d?") },
            text = draftsKeepSignatureText,
        )
    }
}
