/*
 * Renders the compose screen for the draft held in model.editor and decides whether a draft is
 * worth keeping when it is closed. The composable reads every draft field from the editor JSON and
 * writes changes back through model.edit, model.editBody or model.chooseSignature, so it keeps
 * only UI flags of its own. Contact, picture and file pickers run through activity-result
 * launchers. Before the picture and file pickers launch, the draft id is saved, and a result is
 * ignored if another draft is open when it returns. While a picture is being inserted or a file
 * attached, busy flags disable input and closing, and every failure ends up in one shared error
 * dialog.
 */
package io.github.quatetix.mail

import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Email
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns true when any header or the subject is non-blank, when an attachment or body image
 * exists, or when the body holds anything beyond an unedited signature. Example: body
 * "Hi\n--\nAnn" with signature start 3, end 9 and text "--\nAnn" leaves "Hi\n" once the span is
 * removed, which is not blank, so the result is true.
 */
fun mailDraftHasContent(draft: JSONObject): Boolean {
    // optString yields an empty string for a missing key, so an absent header counts as empty.
    if (listOf("to", "cc", "bcc", "subject").any { draft.optString(it).isNotBlank() }) return true
    // A missing array is counted as length 0.
    if (listOf("attachments", "body_images").any { (draft.optJSONArray(it)?.length() ?: 0) > 0 }) return true
    val body = draft.optString("body")
    val signature = draft.optJSONObject("signature")
    // -1 marks a missing signature, so the range check below fails and the whole body is tested.
    val start = signature?.optInt("start", -1) ?: -1
    val end = signature?.optInt("end", -1) ?: -1
    // An unedited signature on its own doesn't count as content.
    val blank = if (start >= 0 && end >= start && end <= body.codePointCount(0, body.length)) {
        // Start and end are code-point counts, so they are converted to UTF-16 indices before
        // slicing; otherwise a surrogate pair such as an emoji before the signature would shift
        // the span.
        val from = body.offsetByCodePoints(0, start)
        val to = body.offsetByCodePoints(0, end)
        // If the text in the span differs from the stored signature text, the whole body is tested
        // with the signature still in it, so an edited signature alone counts as content.
        if (body.substring(from, to) == signature?.optString("text")) body.removeRange(from, to).isBlank() else body.isBlank()
    } else {
        body.isBlank()
    }
    return !blank
}

/**
 * Draws the composer for the open draft and wires all edits, pickers and close handling back to
 * the model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailComposer(model: MailModel) {
    // With no draft open, nothing is drawn.
    val editor = model.editor ?: return
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    val coroutines = rememberCoroutineScope()
    val sync by model.sync.state.collectAsState()
    // Editing is allowed only for drafts in "draft" or "failed" state that have no outbox entry,
    // and only while neither saving nor sync is active.
    val canEdit = !model.saving && !sync.active && editor.optString("state") in listOf("draft", "failed") && editor.isNull("outbox")
    var fromExpanded by remember { mutableStateOf(false) }
    // Keyed on the draft id, so switching drafts starts with a fresh false flag; the state object
    // itself is handed to insertPickedPicture.
    val pictureBusy = remember(editor.getString("id")) { mutableStateOf(false) }
    var insertingPicture by pictureBusy
    val fileBusy = remember(editor.getString("id")) { mutableStateOf(false) }
    var attachingFile by fileBusy
    // fieldsEnabled ignores canEdit, so a non-editable message can still be closed; inputEnabled
    // also requires canEdit.
    val fieldsEnabled = !model.saving && !insertingPicture && !attachingFile
    val inputEnabled = canEdit && !insertingPicture && !attachingFile
    // The body editor state is saved across recreation and rebuilt from the editor when the draft
    // id changes.
    val bodyState = rememberSaveable(editor.getString("id"), saver = MailBodyEditorState.saver(editor)) { MailBodyEditorState(editor) }
    // Reassigned on every composition, so the callback always targets the current model.
    bodyState.onEdit = { draft -> model.editBody(draft) }
    // Cc and Bcc start visible when either already has a value; this flag is not keyed on the
    // draft id.
    var extraHeaders by remember { mutableStateOf(editor.optString("cc").isNotEmpty() || editor.optString("bcc").isNotEmpty()) }
    var discardPrompt by rememberSaveable(editor.getString("id")) { mutableStateOf(false) }
    // Does nothing while busy. An editable draft with content opens the save-or-delete prompt, an
    // empty editable draft closes with closeEditor(true), and any other message closes plainly.
    val requestClose: () -> Unit = {
        if (fieldsEnabled) {
            if (editor.optString("state") in listOf("draft", "failed") && editor.isNull("outbox")) {
                if (mailDraftHasContent(editor)) discardPrompt = true else model.closeEditor(true)
            } else model.closeEditor()
        }
    }
    // The system back gesture goes through the same close logic as the close button.
    BackHandler(onBack = requestClose)
    val fileError = remember { mutableStateOf<String?>(null) }
    var errorMessage by fileError
    // Records which header the contact picker was opened for; it is saveable, so it survives
    // recreation while the picker is on screen.
    var contactField by rememberSaveable { mutableStateOf("to") }
    val contact = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        try {
            // Reads the email column of the picked row; a null cursor ends the callback without
            // changes.
            val cursor = context.contentResolver.query(uri, arrayOf(Email.DATA), null, null, null) ?: return@rememberLauncherForActivityResult
            cursor.use {
                if (!it.moveToFirst()) return@rememberLauncherForActivityResult
                val email = it.getString(0)
                // Reads model.editor afresh, because the result arrives after the launch, and
                // appends with a comma, so "first" plus a picked address becomes "first, "
                // followed by that address.
                val current = model.editor?.optString(contactField).orEmpty()
                val value = if (current.isBlank()) email else "$current, $email"
                model.edit(contactField, value)
            }
        } catch (_: Exception) {
            // Any failure while reading the contact is shown in the error dialog instead of
            // propagating.
            errorMessage = "This contact’s email address is unavailable"
        }
    }
    bodyState.onFailure = { errorMessage = it }
    // The draft id and the selection at launch are saveable, so a result that arrives after
    // recreation can still be matched to its draft and inserted at the selection the user had.
    val pictureDraft = rememberSaveable { mutableStateOf("") }
    var pictureDraftId by pictureDraft
    val pictureStart = rememberSaveable { mutableIntStateOf(0) }
    var selectionStart by pictureStart
    val pictureEnd = rememberSaveable { mutableIntStateOf(0) }
    var selectionEnd by pictureEnd
    val picturePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) coroutines.launch {
            // The result is dropped when editing isn't allowed or when the open draft isn't the
            // one the picker was launched for.
            if (!canEdit || model.editor?.getString("id") != pictureDraftId) return@launch
            insertingPicture = true
            try {
                // Receives the state holders themselves rather than their values, together with
                // canEdit.
                insertPickedPicture(model, canEdit, bodyState, pictureDraft, pictureBusy, context, uri, pictureStart, pictureEnd, fileError)
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                // Cleared in finally, so input is enabled again after both success and failure.
                insertingPicture = false
            }
        }
    }
    val fileDraft = rememberSaveable { mutableStateOf("") }
    var fileDraftId by fileDraft
    val openFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) coroutines.launch {
            if (!canEdit || model.editor?.getString("id") != fileDraftId) return@launch
            attachingFile = true
            try {
                addPickedAttachment(model, canEdit, fileDraft, fileBusy, context, uri, fileError)
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                attachingFile = false
            }
        }
    }
    // Sets the target header before launching; the MIME type limits the picker to email entries.
    val pickContact: (String) -> Unit = { field ->
        contactField = field
        contact.launch(Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/email_v2"))
    }
    Column(Modifier.fillMaxSize().imePadding().testTag("mail-composer")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The close button goes through requestClose, so it follows the same prompt rules as
            // back.
            CircleAction("close", "Close message", requestClose, fieldsEnabled, Modifier.testTag("close-mail-draft"))
            Spacer(Modifier.weight(1f))
            // Sending needs editing to be allowed and a non-blank To; Cc or Bcc alone does not
            // enable it.
            FilledTonalButton(
                onClick = model::send,
                modifier = Modifier.heightIn(min = 48.dp).testTag("send-mail"),
                enabled = inputEnabled && editor.optString("to").isNotBlank(),
                shape = RoundedCornerShape(28.dp),
            ) { Text("Send") }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The title reads "Reply" whenever in_reply_to is non-empty.
            Text(
                if (editor.optString("in_reply_to").isNotEmpty()) "Reply" else "New Message",
                Modifier.padding(bottom = 4.dp).testTag("compose-title"),
                color = colors.onBackground,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            // The sender menu opens only while input is enabled.
            ExposedDropdownMenuBox(expanded = fromExpanded, onExpandedChange = { if (inputEnabled) fromExpanded = !fromExpanded }) {
                val account = model.snapshot?.accounts?.firstOrNull { it.id == editor.getString("account_id") }
                // Shows "name <email>", or just the email when the sender name is empty; an
                // unknown account leaves the field empty.
                val from = account?.let { if (it.senderName.isEmpty()) it.email else "${it.senderName} <${it.email}>" }
                OutlinedTextField(
                    from ?: "",
                    {},
                    Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth().testTag("compose-from"),
                    enabled = inputEnabled,
                    readOnly = true,
                    label = { Text("From") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(fromExpanded) },
                    singleLine = true,
                )
                ExposedDropdownMenu(expanded = fromExpanded, onDismissRequest = { fromExpanded = false }) {
                    // Only accounts whose canSend is true are offered as senders.
                    model.snapshot?.accounts?.filter { it.canSend }?.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(option.name)
                                    Text(option.email, style = MaterialTheme.typography.bodySmall)
                                }
                            },
                            onClick = {
                                fromExpanded = false
                                model.edit("account_id", option.id)
                            },
                        )
                    }
                }
            }
            Recipient("To", editor.optString("to"), { model.edit("to", it) }, inputEnabled, "compose-to") { pickContact("to") }
            TextButton(onClick = { extraHeaders = !extraHeaders }, contentPadding = PaddingValues(0.dp)) {
                Text(if (extraHeaders) "Hide Cc / Bcc" else "Cc / Bcc")
            }
            if (extraHeaders) {
                Recipient("Cc", editor.optString("cc"), { model.edit("cc", it) }, inputEnabled, "compose-cc") { pickContact("cc") }
                Recipient("Bcc", editor.optString("bcc"), { model.edit("bcc", it) }, inputEnabled, "compose-bcc") { pickContact("bcc") }
            }
            OutlinedTextField(
                editor.optString("subject"),
                { model.edit("subject", it) },
                Modifier.fillMaxWidth().testTag("compose-subject"),
                enabled = inputEnabled,
                label = { Text("Subject") },
                singleLine = true,
            )
            // Choices come from the signature set of the draft's account; when that account has no
            // set, only "No signature" is offered.
            val signatures = model.signatureSets[editor.getString("account_id")]?.getJSONObject("set")?.getJSONArray("signatures")?.objects() ?: emptyList()
            val signatureId = editor.optional("signature_id")
            val signatureName = signatures.firstOrNull { it.getString("id") == signatureId }?.getString("name")
                ?: if (signatureId == null) "No signature" else "Saved signature"
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1.5f)) {
                    Text("Signature", Modifier.padding(bottom = 4.dp), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    // Option 0 is "No signature", so option i maps to signatures[i - 1]; for
                    // example option 2 picks signatures[1].
                    ComposeChoice(
                        "Signature",
                        signatureName,
                        "compose-signature",
                        listOf("No signature") + signatures.map { it.getString("name") },
                        inputEnabled,
                        choiceTags = listOf("compose-signature-none") + signatures.map { "compose-signature:" + it.getString("id") },
                    ) { index ->
                        if (index == 0) model.chooseSignature(null) else model.chooseSignature(signatures[index - 1].getString("id"))
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text("Importance", Modifier.padding(bottom = 4.dp), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    // Importance is stored in lower case and shown capitalised, defaulting to
                    // "normal", which shows as "Normal"; the chosen index maps to the same
                    // position in the lower-case list.
                    ComposeChoice(
                        "Importance",
                        editor.optString("importance", "normal").replaceFirstChar { it.uppercase() },
                        "compose-importance",
                        listOf("Low", "Normal", "High"),
                        inputEnabled,
                    ) { index -> model.edit("importance", listOf("low", "normal", "high")[index]) }
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 4.dp), color = colors.outline.copy(alpha = 0.4f))
            MailBodyEditor(bodyState, editor, inputEnabled, Modifier.fillMaxWidth().heightIn(min = 220.dp))
            // Removing a picture goes through bodyState by content id rather than through
            // model.edit.
            editor.optJSONArray("body_images")?.objects()?.forEach { picture ->
                val image = picture.getJSONObject("image")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MailIcon("picture", Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(image.getString("filename"), Modifier.weight(1f), maxLines = 1)
                    TextButton(
                        onClick = { bodyState.removePicture(image.getString("content_id")) },
                        modifier = Modifier.testTag("compose-remove-picture:" + image.getString("content_id")),
                        enabled = inputEnabled,
                    ) { Text("Remove") }
                }
            }
            // The whole array is rebuilt without the removed index and written back with
            // model.edit.
            editor.getJSONArray("attachments").objects().forEachIndexed { index, attachment ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MailIcon("attachment", Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(attachment.getString("filename"), Modifier.weight(1f), maxLines = 1)
                    TextButton(
                        onClick = {
                            val remaining = JSONArray()
                            editor.getJSONArray("attachments").objects().filterIndexed { i, _ -> i != index }.forEach { remaining.put(it) }
                            model.edit("attachments", remaining)
                        },
                        enabled = inputEnabled,
                    ) { Text("Remove") }
                }
            }
            // A message in "unknown" state gets a warning that it won't be retried automatically.
            if (editor.optString("state") == "unknown") {
                Text("Delivery is uncertain. Check Sent or confirm with the recipient. This message will not be sent automatically.", color = colors.error)
            }
            Spacer(Modifier.height(24.dp))
        }
        HorizontalDivider(color = colors.outline.copy(alpha = 0.4f))
        // The toolbar receives the combined busy flag and the two launch actions for pictures and
        // files.
        MailFormattingToolbar(
            bodyState,
            inputEnabled,
            insertingPicture || attachingFile,
            {
                // The draft id and the current selection are saved before launching, so the result
                // callback can check the draft and insert at this selection.
                pictureDraftId = editor.getString("id")
                selectionStart = bodyState.selection.start
                selectionEnd = bodyState.selection.end
                picturePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            {
                // The draft id is saved so the attachment result can be matched to its draft.
                fileDraftId = editor.getString("id")
                openFile.launch(arrayOf("*/*"))
            },
        )
    }
    // "Save draft" closes with closeEditor(), "Delete draft" with closeEditor(true), and Cancel
    // only hides the prompt.
    if (discardPrompt) {
        AlertDialog(
            onDismissRequest = { discardPrompt = false },
            confirmButton = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    FilledTonalButton(
                        onClick = {
                            discardPrompt = false
                            model.closeEditor()
                        },
                        modifier = Modifier.fillMaxWidth().testTag("save-close-draft"),
                        enabled = fieldsEnabled,
                    ) { Text("Save draft") }
                    TextButton(
                        onClick = {
                            discardPrompt = false
                            model.closeEditor(true)
                        },
                        modifier = Modifier.fillMaxWidth().testTag("delete-close-draft"),
                        enabled = fieldsEnabled,
                    ) { Text("Delete draft", color = colors.error) }
                    // Cancel stays enabled even while busy, so the prompt can always be dismissed.
                    TextButton(
                        onClick = { discardPrompt = false },
                        modifier = Modifier.fillMaxWidth().testTag("cancel-close-draft"),
                    ) { Text("Cancel") }
                }
            },
            modifier = Modifier.testTag("close-draft-dialog"),
            title = { Text("Close draft?") },
            text = { Text("Save this draft or delete it?") },
        )
    }
    // One dialog serves contact, picture, file and body failures; it appears only when
    // errorMessage is non-null, so an exception with a null message shows nothing.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = { TextButton(onClick = { errorMessage = null }) { Text("OK") } },
            text = { Text(message) },
        )
    }
}

/**
 * One address field with the email keyboard and autocorrect off; its Contacts button runs the
 * picker callback and shares the field's enabled state.
 */
@Composable
private fun Recipient(label: String, value: String, onChange: (String) -> Unit, enabled: Boolean, tag: String, onContact: () -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), enabled = enabled, label = { Text(label) }, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email), trailingIcon = { TextButton(onClick = onContact, enabled = enabled) { Text("Contacts") } })
}
