/*
 * Shows one mail message held as a JSON object in the model. A top bar goes back and steps between
 * messages, and a header shows sender, recipients, time, subject, attachment count and an
 * image-permission toggle. The body is shown either as HTML in a locked-down WebView or as
 * scrollable plain text, and a floating bottom bar offers trash, move, reply and compose. Dialogs
 * and sheets for remote images, moving, attachments, details, external links and errors are driven
 * by local state flags that buttons set and dismissal clears. Saving an attachment runs in two
 * steps: a coroutine is given the document launcher and pendingSave, and the launcher's result
 * callback reads pendingSave and passes the chosen destination to saveAttachment.
 */
package io.github.quatetix.mail

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date

/**
 * Renders the reader for model.reader. While that is null, a spinner replaces the header and body,
 * but the top and bottom bars stay usable. The ExperimentalMaterial3Api opt-in covers the
 * ModalBottomSheet used for attachments.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailReader(model: MailModel) {
    val message = model.reader
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Sync state is collected so that trash, move and reply are disabled while sync.active is
    // true.
    val sync by model.sync.state.collectAsState()
    // The message's "key" object, serialized to a string, or null when no message is loaded. It
    // keys the image prompt and the sender checkbox so both reset when another message opens. The
    // other flags use plain remember and survive a message change.
    val messageKey = message?.getJSONObject("key")?.toString()
    // The safe call makes this Boolean?, so comparing with true counts a missing message as false.
    val remoteImages = message?.optBoolean("remote_images") == true
    val loadImagesPrompt = remember(messageKey) { mutableStateOf(false) }
    val rememberSenderImages = remember(messageKey) { mutableStateOf(false) }
    val moveSheet = remember { mutableStateOf(false) }
    val showDetails = remember { mutableStateOf(false) }
    val showAttachments = remember { mutableStateOf(false) }
    val pendingLink = remember { mutableStateOf<String?>(null) }
    // Holds the attachment between launching the document picker and receiving its result.
    val pendingSave = remember { mutableStateOf<JSONObject?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    // CreateDocument asks the user where to write a generic binary file. The callback receives
    // null when the picker is cancelled.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { destination ->
        val attachment = pendingSave.value
        // Cleared before the null check, so a cancelled picker leaves no stale attachment for the
        // next save.
        pendingSave.value = null
        if (destination != null && attachment != null) {
            // actionError is passed in so the save can set a message, which the error dialog at
            // the end then shows.
            scope.launch { saveAttachment(attachment, context, destination, actionError) }
        }
    }

    // A Box lets the bottom action row overlay the content. Both body variants reserve 80dp of
    // bottom padding so the row does not cover them.
    Box(Modifier.fillMaxSize().testTag("mail-reader"), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircleAction(
                    "back",
                    "Message list",
                    model::readerBack,
                    modifier = Modifier.testTag("reader-back")
                )
                Spacer(Modifier.weight(1f))
                Surface(
                    shape = RoundedCornerShape(28.dp),
                    color = scheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurface
                ) {
                    Row(horizontalArrangement = Arrangement.Start) {
                        // Previous is enabled only when the current row sits past index 0 of
                        // model.messages. For example, with three messages and the first one open,
                        // up is disabled and down is enabled, because 0 < lastIndex 2.
                        val reading = model.readerRow()
                        CircleAction(
                            "up",
                            "Previous message",
                            { model.adjacent(-1) },
                            enabled = reading != null && model.messages.indexOf(reading) > 0
                        )
                        val current = model.readerRow()
                        CircleAction(
                            "down",
                            "Next message",
                            { model.adjacent(1) },
                            enabled = current != null && model.messages.indexOf(current) < model.messages.lastIndex
                        )
                    }
                }
            }
            // With no message loaded, the spinner takes the weighted space that the header and
            // body would otherwise fill.
            if (message == null) {
                Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator() }
            } else {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // getString, getLong and getJSONArray throw when a key is absent. The
                        // message object must therefore carry sender_avatar, sender_label, to,
                        // date, subject, attachments, text and key. Only html, cc, image_sender
                        // and the boolean flags are read optionally.
                        Avatar(message.getString("sender_avatar"))
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = message.getString("sender_label"),
                                color = scheme.onBackground,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            TextButton(
                                onClick = { showDetails.value = true },
                                contentPadding = PaddingValues(0.dp),
                                modifier = Modifier.heightIn(min = 24.dp)
                            ) {
                                Text(
                                    text = "To: ${message.getString("to")}",
                                    color = scheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        // "date" is in seconds since the epoch and is multiplied by 1000 for
                        // Date's milliseconds; for example, 60 becomes 60000 ms. Only the time of
                        // day is shown, in the device's 12- or 24-hour format.
                        Text(
                            text = DateFormat.getTimeFormat(context)
                                .format(Date(message.getLong("date") * 1000)),
                            color = scheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                    HorizontalDivider(color = scheme.outline.copy(alpha = 0.4f))
                    // An empty subject falls back to a placeholder. A missing subject key still
                    // throws.
                    Text(
                        text = message.getString("subject").ifEmpty { "(No subject)" },
                        color = scheme.onBackground,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The attachment button appears only when the array is non-empty, and its
                    // label repeats the same count.
                    if (message.getJSONArray("attachments").length() > 0) {
                        TextButton(
                            onClick = { showAttachments.value = true },
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text("${message.getJSONArray("attachments").length()} attachments")
                        }
                    }
                    // The image toggle appears only for HTML messages. When images are already
                    // allowed, one tap blocks them with no prompt. Otherwise the prompt opens with
                    // the remember-sender box reset to unchecked. The button is disabled while
                    // model.imagePermissionBusy is true.
                    if (message.optional("html") != null) {
                        TextButton(
                            onClick = {
                                if (remoteImages) {
                                    model.remoteImages(false)
                                } else {
                                    rememberSenderImages.value = false
                                    loadImagesPrompt.value = true
                                }
                            },
                            enabled = !model.imagePermissionBusy,
                            modifier = Modifier.heightIn(min = 32.dp).testTag("reader-image-permission"),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text(
                                text = when {
                                    // Label choice: allowed and remembered for the sender offers a
                                    // sender-wide block; allowed only offers a plain block;
                                    // anything else offers loading.
                                    remoteImages && message.optBoolean("remembered_images") ->
                                        "Block images from this sender"
                                    remoteImages -> "Block external images"
                                    else -> "Load external images"
                                },
                                fontSize = 13.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    // Messages flagged online get this note. The same flag disables trash and move
                    // below.
                    if (message.optBoolean("online")) {
                        Text(
                            "Opened online · outside offline cache",
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                val html = message.optional("html")
                // The white background behind HTML matches the WebView, whose dark-mode darkening
                // is turned off in ProtectedMessage.
                Surface(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    color = if (html != null) Color.White else scheme.background
                ) {
                    if (html != null) {
                        // Keying on the message key gives each message its own ProtectedMessage
                        // and WebView instead of reusing one. The previous WebView is released
                        // through onRelease, which destroys it.
                        key(message.getJSONObject("key").toString()) {
                            // Links are not opened directly. onLink stores the target in
                            // pendingLink, and the confirmation dialog then opens.
                            ProtectedMessage(
                                html,
                                remote = remoteImages,
                                onLink = { pendingLink.value = it },
                                modifier = Modifier.fillMaxSize().padding(bottom = 80.dp)
                            )
                        }
                    } else {
                        // Padding order matters here. The outer 80dp bottom padding lies outside
                        // the scroll and keeps text clear of the action row, while the inner 20dp
                        // padding scrolls with the text.
                        Column(
                            Modifier.fillMaxSize()
                                .padding(bottom = 80.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(20.dp)
                        ) {
                            Text(
                                message.getString("text").ifEmpty { "No text version available" },
                                color = scheme.onBackground,
                                fontSize = 16.sp
                            )
                        }
                    }
                }
            }
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = scheme.surfaceVariant.copy(alpha = 0.96f)
            ) {
                Row(horizontalArrangement = Arrangement.Start) {
                    // Trash does nothing when readerRow() is null. It is enabled only for a
                    // loaded, non-online message while no sync is active.
                    CircleAction(
                        "trash",
                        "Move to Trash",
                        { model.readerRow()?.let { model.requestTrash(listOf(it)) } },
                        enabled = message != null && !message.optBoolean("online") && !sync.active,
                        modifier = Modifier.testTag("reader-trash-mail")
                    )
                    CircleAction(
                        "folder",
                        "Move message",
                        { moveSheet.value = true },
                        enabled = message != null && !message.optBoolean("online") && !sync.active
                    )
                    // Reply calls compose(true), while the compose button below calls compose()
                    // and stays enabled even before a message loads.
                    CircleAction(
                        "reply", "Reply", { model.compose(true) }, enabled = message != null && !sync.active
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            CircleAction("compose", "Compose", { model.compose() }, modifier = Modifier.testTag("reader-compose"))
        }
    }
    // Confirming passes the checkbox value as the second argument to remoteImages. Per the dialog
    // text, unchecked means images load for this message only.
    if (loadImagesPrompt.value && message != null) {
        AlertDialog(
            onDismissRequest = { loadImagesPrompt.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        loadImagesPrompt.value = false
                        model.remoteImages(true, rememberSenderImages.value)
                    },
                    modifier = Modifier.testTag("confirm-load-images")
                ) { Text("Load images") }
            },
            dismissButton = {
                TextButton(onClick = { loadImagesPrompt.value = false }) { Text("Cancel") }
            },
            title = { Text("Load external images?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Image servers may learn that you opened this message.")
                    // The remember-sender option appears only when the message has an
                    // image_sender. The whole row is clickable and toggles the same flag as the
                    // checkbox.
                    message.optional("image_sender")?.let { sender ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { rememberSenderImages.value = !rememberSenderImages.value },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = rememberSenderImages.value,
                                onCheckedChange = { rememberSenderImages.value = it },
                                modifier = Modifier.testTag("remember-sender-images")
                            )
                            Column(Modifier.weight(1f)) {
                                Text("Always load images from this sender")
                                Text(
                                    sender,
                                    color = scheme.onSurfaceVariant,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    Text(
                        "Leave unchecked to load images only for this message.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
    // The sheet needs the current row. If readerRow() is null, nothing is shown even though
    // moveSheet stays true, and the sheet's callback resets the flag.
    if (moveSheet.value) {
        model.readerRow()?.let { MoveMailSheet(model, it) { moveSheet.value = false } }
    }
    if (showAttachments.value && message != null) {
        ModalBottomSheet(onDismissRequest = { showAttachments.value = false }) {
            Column(
                Modifier.padding(horizontal = 24.dp, vertical = 0.dp)
                    .padding(bottom = 28.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    "Attachments",
                    style = MaterialTheme.typography.titleLarge
                )
                // Each attachment's "index" builds unique test tags for its buttons. Open and Save
                // both run in the composition's coroutine scope.
                message.getJSONArray("attachments").objects().forEach { attachment ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            attachment.getString("filename"),
                            Modifier.weight(1f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        TextButton(
                            onClick = { scope.launch { openAttachment(context, model, attachment, actionError) } },
                            modifier = Modifier.testTag(
                                "attachment-open:${attachment.getInt("index")}"
                            )
                        ) { Text("Open") }
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // Receives the launcher and pendingSave, which connects this
                                    // step to the launcher callback above that completes the save.
                                    loadAttachmentForSave(model, attachment, saveLauncher, pendingSave, actionError)
                                }
                            },
                            modifier = Modifier.testTag(
                                "attachment-save:${attachment.getInt("index")}"
                            )
                        ) { Text("Save") }
                    }
                }
            }
        }
    }
    // The details dialog shows the full sender and optional Cc. It adds date and time in the
    // default locale's SHORT style, unlike the time-only header.
    if (showDetails.value && message != null) {
        AlertDialog(
            onDismissRequest = { showDetails.value = false },
            confirmButton = { TextButton(onClick = { showDetails.value = false }) { Text("Done") } },
            title = { Text("Details") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("From: ${message.getString("sender")}")
                    Text("To: ${message.getString("to")}")
                    message.optional("cc")?.let { Text("Cc: $it") }
                    Text(
                        java.text.DateFormat.getDateTimeInstance(
                            java.text.DateFormat.SHORT,
                            java.text.DateFormat.SHORT
                        ).format(Date(message.getLong("date") * 1000))
                    )
                }
            }
        )
    }
    // pendingLink is cleared before starting the activity, so the dialog closes even when the
    // launch fails. Any exception, such as having no handler for the URI, becomes an error
    // message.
    pendingLink.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingLink.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingLink.value = null
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                        } catch (_: Exception) {
                            actionError.value = "No app can open this link"
                        }
                    }
                ) { Text("Open") }
            },
            dismissButton = { TextButton(onClick = { pendingLink.value = null }) { Text("Cancel") } },
            title = { Text("Open external link?") },
            text = { Text(target) }
        )
    }
    // A single error dialog serves link opening, attachment opening and saving. Dismissing it
    // clears actionError.
    actionError.value?.let { failure ->
        AlertDialog(
            onDismissRequest = { actionError.value = null },
            confirmButton = {
                TextButton(onClick = { actionError.value = null }) { Text("OK") }
            },
            text = { Text(failure) }
        )
    }
}

/**
 * Renders untrusted HTML in a WebView with scripts, file and content access, storage, multiple
 * windows and cookies all disabled. Network loads are blocked unless remote is true. Navigation is
 * handled by ProtectedMessageWebViewClient, which receives onLink and the live remote flag. The
 * view is created once per composition key, and later updates only adjust network blocking and
 * reload when needed.
 */
@Composable
fun ProtectedMessage(
    html: String,
    remote: Boolean,
    onLink: (String) -> Unit,
    modifier: Modifier
) {
    // rememberUpdatedState lets the client, created once in factory, read the latest remote value
    // without the WebView being rebuilt.
    val allowRemote = rememberUpdatedState(remote)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Keep the message's own colors regardless of the system dark mode.
                if (Build.VERSION.SDK_INT < 33) {
                    // Below API 33, forceDark controls automatic darkening; from 33 onward,
                    // algorithmic darkening is the setting that applies.
                    settings.forceDark = WebSettings.FORCE_DARK_OFF
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    settings.isAlgorithmicDarkeningAllowed = false
                }
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = false
                settings.databaseEnabled = false
                settings.setSupportMultipleWindows(false)
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // CookieManager is a process-wide singleton, so refusing cookies here applies to
                // every WebView in the app. The third-party setting is per WebView.
                CookieManager.getInstance().setAcceptCookie(false)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                // Link clicks and resource requests pass through this client, which is given the
                // link callback and the remote-image state.
                webViewClient = ProtectedMessageWebViewClient(onLink, allowRemote)
            }
        },
        modifier = modifier,
        update = { webView ->
            webView.settings.blockNetworkLoads = !remote
            // Reload only when the content or the image permission changes.
            val identity = "$remote:$html"
            if (webView.tag != identity) {
                // The tag stores "remote:html". For example, switching remote from false to true
                // for the same HTML changes "false:…" to "true:…", which forces a reload.
                // blockNetworkLoads is updated first, so that reload already obeys the new
                // setting.
                webView.tag = identity
                // A null base URL leaves relative links without a page origin. The HTML string is
                // loaded as UTF-8 text/html.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
        },
        onRelease = { webView ->
            webView.stopLoading()
            webView.destroy()
        }
    )
}
