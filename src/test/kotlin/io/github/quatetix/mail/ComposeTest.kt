/*
 * Drives MainActivity's mail composer end to end under Robolectric, against the local mail servers
 * held by TestMail. Each test creates accounts and opens an Inbox, then works the composer through
 * Compose test nodes and the native body editor. It then checks the delivered MimeMessages, the
 * Outbox rows or the stored drafts. One ContentProvider class answers both the contacts picker and
 * the file pickers, and pick() returns a content Uri to whichever activity-for-result the app
 * started. account() and compose() both end by waiting for quiet, so later input is not lost while
 * a Mail operation or save is still running.
 */
package io.github.quatetix.mail

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.internet.MimeMessage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * GlobalScope is a delicate coroutine API; the tests use it to collect sync status texts alongside
 * the UI actions.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    /**
     * Kotlin runs initializers in declaration order, so this block runs before the `app` rule
     * property below, and both providers exist before MainActivity starts.
     */
    init {
        TestMail.startDevice()
        // The same Picked class is registered under two authorities, and both share the single
        // `types` map in its companion.
        Robolectric.setupContentProvider(Picked::class.java, "com.android.contacts")
        Robolectric.setupContentProvider(Picked::class.java, "test.files")
    }

    /** Plays the contacts app and the picture/file pickers: a content Uri's last segment is the address or file name. */
    class Picked : ContentProvider() {
        /**
         * Returning true reports the provider as loaded successfully.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Looks the MIME type up by last segment; a name that file() never registered gives null.
         */
        override fun getType(uri: Uri) = types[uri.lastPathSegment]
        /**
         * Writes change nothing, because the app only reads from these Uris.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Filled by file() before each pick; entries are never removed, so reusing a name such
             * as dot.png simply overwrites it with the same type.
             */
            val types = mutableMapOf<String, String>()
        }
    }

    /**
     * The annotation targets the getter because JUnit reads rules through a public member.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity on every access, so it always reflects the running activity's
     * current model.
     */
    private val model get() = app.activity.model

    /**
     * Searches the whole decor view tree for the editor's tag and yields null until the composer
     * is shown; compose() waits on this.
     */
    private fun body() = app.activity.window.decorView.findViewWithTag<MailNativeBody>("compose-body-editor")

    private fun bodyText(): String {
        // Idling first lets pending UI work, such as a signature swap, reach the editor before its
        // text is read.
        app.waitForIdle()
        return body().text.toString()
    }

    /**
     * Reads the IMAP server's Inbox for the address straight from TestMail's servers and unwraps
     * each stored message to its MimeMessage.
     */
    private fun inbox(email: String): List<MimeMessage> {
        val user = TestMail.servers.userManager.getUser(email)
        return TestMail.servers.managers.imapHostManager.getInbox(user).messages.map { it.mimeMessage }
    }

    /** Answers the next picker the app started with [uri] (passing over the notification permission request). */
    private fun pick(action: String, uri: Uri) {
        val activity = shadowOf(app.activity)
        // A var captured by the lambda cannot be smart-cast, hence the `!!` uses below.
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        TestMail.settle(app) {
            // Each poll pops one started request, so a permission request is dropped and the next
            // poll examines the following one.
            request = activity.nextStartedActivityForResult?.takeUnless { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            request != null
        }
        // Fails fast if the app launched a different picker than the step expects.
        assertEquals(action, request!!.intent.action)
        // The reply must run on the UI thread, with RESULT_OK and the chosen Uri as the result
        // data.
        app.runOnUiThread { activity.receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        app.waitForIdle()
    }

    private fun file(name: String, type: String, bytes: ByteArray): Uri {
        // Registered before the Uri is handed out, because the app may ask for the type as soon as
        // it receives the result.
        Picked.types[name] = type
        // The file's bytes: opening a provider's file descriptor fails under Robolectric on Java 17 (module access).
        return Uri.parse("content://test.files/$name").also { uri ->
            shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        }
    }

    /**
     * Encodes a blank 4×3 RGB image as real PNG bytes, so any code that decodes the picture gets a
     * valid image.
     */
    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out)
        return out.toByteArray()
    }

    /**
     * Flattens a MIME tree depth-first into its leaf parts, in order; a message that is not
     * multipart returns a list holding only itself.
     */
    private fun parts(part: Part): List<Part> =
        if (part.isMimeType("multipart/*")) (part.content as Multipart).let { m -> (0 until m.count).flatMap { parts(m.getBodyPart(it)) } } else listOf(part)

    @Test
    fun newMessageIsSentThroughOutbox() {
        val email = TestMail.user()
        val user = TestMail.servers.userManager.getUser(email)
        // The Sent folder must exist so the sent copy can be checked at the end of the test.
        TestMail.servers.managers.imapHostManager.createMailbox(user, "Sent")
        account(email)
        compose()
        // The draft id is kept so the test can later confirm that its Outbox entry is gone.
        val id = model.editor!!.getString("id")
        app.onNodeWithTag("compose-title").assertTextContains("New Message")
        app.onNodeWithTag("compose-from").assertTextContains(email, substring = true)
        // Send stays disabled until there is at least one recipient.
        app.onNodeWithTag("send-mail").assertIsNotEnabled()
        val to = TestMail.user()
        val cc = TestMail.user()
        val bcc = TestMail.user()
        app.onNodeWithText("Contacts").performClick()
        pick(Intent.ACTION_PICK, Uri.parse("content://com.android.contacts/data/$to"))
        // Waits until the picked address has reached the editor's To field before the Cc section
        // opens.
        TestMail.settle(app) { model.editor?.optString("to") == to }
        app.onNodeWithText("Cc / Bcc").performClick()
        // Expanding Cc / Bcc adds a second Contacts button; index 1 is the Cc one, as the Cc
        // header check below confirms.
        app.onAllNodesWithText("Contacts")[1].performScrollTo().performClick()
        pick(Intent.ACTION_PICK, Uri.parse("content://com.android.contacts/data/$cc"))
        app.onNodeWithTag("compose-bcc").performTextInput(bcc)
        app.onNodeWithTag("compose-subject").performTextInput("First note")
        app.onNodeWithTag("compose-importance").performScrollTo().performClick()
        // The assertion below expects this choice to produce the header Importance: high.
        app.onNodeWithTag("compose-importance-choice-2").performClick()
        // In "Bold and green", offsets 0–4 cover "Bold", 5–8 "and" and 9–14 "green", and the
        // selections below style each word in turn.
        app.runOnUiThread { body().append("Bold and green") }
        app.runOnUiThread { body().setSelection(0, 4) }
        app.onNodeWithTag("compose-bold").performClick()
        app.runOnUiThread { body().setSelection(5, 8) }
        app.onNodeWithTag("compose-italic").performClick()
        app.runOnUiThread { body().setSelection(9, 14) }
        app.onNodeWithTag("compose-color").performClick()
        // The hex is typed in lower case, while the HTML check expects color:#00AA00, so the app
        // writes the colour in upper case.
        app.onNodeWithTag("compose-color-hex").performTextReplacement("#00aa00")
        app.onNodeWithTag("compose-color-apply").performClick()
        // Collapsing the caret to offset 14, the end, makes the picture go after the text rather
        // than replace the selection.
        app.runOnUiThread { body().setSelection(14, 14) }
        app.onNodeWithTag("compose-picture").performClick()
        pick("android.provider.action.PICK_IMAGES", file("dot.png", "image/png", png()))
        // Waiting for the picture to land before opening the next picker keeps pick() from taking
        // the wrong request.
        TestMail.settle(app) { model.editor!!.getJSONArray("body_images").length() == 1 }
        app.onNodeWithTag("compose-attachment").performClick()
        pick(Intent.ACTION_OPEN_DOCUMENT, file("notes.txt", "text/plain", "attached text".toByteArray()))
        TestMail.settle(app) { model.editor!!.getJSONArray("attachments").length() == 1 }
        val texts = mutableListOf<String>()
        // The Unconfined collector records every sync status text from this point on, and it is
        // cancelled once the Outbox is empty.
        val watch = GlobalScope.launch(Dispatchers.Unconfined) { model.sync.state.collect { texts += it.text } }
        app.onNodeWithTag("send-mail").assertIsEnabled().performClick()
        // Delivery counts only when all three recipients, Bcc included, have mail.
        TestMail.settle(app) { listOf(to, cc, bcc).all { inbox(it).isNotEmpty() } }
        val message = inbox(to).single()
        assertEquals("First note", message.subject)
        assertEquals(cc, message.getHeader("Cc").single())
        assertEquals("high", message.getHeader("Importance").single())
        val all = parts(message)
        val html = all.first { it.isMimeType("text/html") }.content as String
        // The regex allows span tags between <b> and "Bold", since other styling may wrap the
        // word; the HTML itself is the failure message.
        assertTrue(html, Regex("<b>(<span[^>]*>)*Bold<").containsMatchIn(html) && "<i>and</i>" in html && "color:#00AA00\">green" in html && "<img src=\"cid:" in html)
        // The picture travels as an inline part, which the HTML references through its cid:
        // source.
        assertTrue(all.any { it.isMimeType("image/png") && it.disposition == Part.INLINE })
        assertEquals("attached text", String(all.first { it.fileName == "notes.txt" }.inputStream.readBytes()))
        assertEquals(listOf(1, 1), listOf(inbox(cc).size, inbox(bcc).size))
        // The Bcc recipient receives the message, but the message carries no Bcc header.
        assertNull(inbox(bcc).single().getHeader("Bcc"))
        // Sent means that the Outbox row is gone and sync has gone idle, with the Outbox screen
        // showing.
        TestMail.settle(app) { model.screen == "outbox" && state(id) == null && !model.sync.state.value.active }
        watch.cancel()
        // At some point the status line must have read "1 sent".
        assertTrue(texts.toString(), "1 sent" in texts)
        val sent = TestMail.servers.managers.imapHostManager.getFolder(user, "Sent").messages.single().mimeMessage
        assertEquals("First note", sent.subject)
    }

    /** A new account with its Inbox open, once no other Mail operation runs. */
    private fun account(email: String = TestMail.user()): String {
        quiet()
        TestMail.account(app, email)
        open(email)
        return email
    }

    /** Waits until no Mail operation or save has run for a while: the composer takes no input meanwhile. */
    private fun quiet() {
        var quiet = 0
        TestMail.settle(app) { if (model.sync.state.value.active || model.operationsPending || model.saving) quiet = 0 else quiet++; quiet > 5 }
    }

    private fun open(email: String) {
        if (model.screen == "messages") app.onNodeWithTag("messages-back").performClick()
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        TestMail.settle(app) { model.screen == "messages" }
    }

    private fun compose() {
        app.onNodeWithTag("compose-mail").performClick()
        TestMail.settle(app) { model.screen == "compose" && body() != null }
        quiet()
    }

    private fun send(to: String, subject: String): String {
        compose()
        val id = model.editor!!.getString("id")
        app.onNodeWithTag("compose-to").performTextInput(to)
        app.onNodeWithTag("compose-subject").performTextInput(subject)
        app.onNodeWithTag("send-mail").performClick()
        TestMail.settle(app) { model.screen == "outbox" && !model.saving }
        return id
    }

    private fun state(id: String) = model.outbox.firstOrNull { it.getString("id") == id }?.optString("state")

    /** The Outbox row [id] shows [text] (its state line). */
    private fun row(id: String, text: String) = app.onNode(hasText(text) and hasAnyAncestor(hasTestTag("outbox:$id"))).assertExists()

    private fun drafts() {
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("open-drafts"))
        app.onNodeWithTag("open-drafts").performClick()
        TestMail.settle(app) { model.screen == "drafts" }
    }

    @Test
    fun autosavedDraftsCloseReopenAndDelete() {
        account()
        compose()
        val id = model.editor!!.getString("id")
        app.onNodeWithTag("compose-subject").performTextInput("Kept")
        // A revision above 1 means that autosave has stored the subject edit before close is
        // tried.
        TestMail.settle(app) { model.editor!!.getLong("revision") > 1 }
        app.onNodeWithTag("close-mail-draft").performClick()
        // Cancel leaves the composer open and keeps the draft.
        app.onNodeWithTag("cancel-close-draft").performClick()
        assertEquals("compose", model.screen)
        app.onNodeWithTag("close-mail-draft").performClick()
        app.onNodeWithTag("save-close-draft").performClick()
        TestMail.settle(app) { model.screen == "messages" }
        app.onNodeWithTag("messages-back").performClick()
        drafts()
        TestMail.settle(app) { model.drafts.any { it.getString("id") == id } }
        // Scrolls first so that the lazy list composes the draft's row before it is clicked.
        app.onNodeWithTag("draft-list").performScrollToNode(hasTestTag("draft:$id"))
        app.onNodeWithTag("draft:$id").assertTextContains("Kept").performClick()
        TestMail.settle(app) { model.screen == "compose" }
        app.onNodeWithTag("compose-subject").assertTextContains("Kept")
        app.onNodeWithTag("close-mail-draft").performClick()
        // Delete removes the stored draft as well as closing it, which the settle below checks in
        // the Drafts list.
        app.onNodeWithTag("delete-close-draft").performClick()
        TestMail.settle(app) { model.screen == "drafts" && model.drafts.none { it.getString("id") == id } }
        compose()
        val empty = model.editor!!.getString("id")
        // A new draft with nothing typed closes with no dialog.
        app.onNodeWithTag("close-mail-draft").performClick()
        app.onNodeWithTag("close-draft-dialog").assertDoesNotExist()
        TestMail.settle(app) { model.screen == "drafts" && model.editor == null }
        // Reads the stored drafts directly from the model's local store, not the list on screen,
        // to show that the empty draft was never saved.
        val stored = runBlocking { model.local(command("drafts")) }.getJSONArray("drafts").objects()
        assertTrue(stored.none { it.getString("id") == empty })
    }

    @Test
    fun failedMailIsRetriedAndQueuedMailSentOnRequest() {
        val email = account()
        val to = TestMail.user()
        // Changing the server password makes delivery fail, and the old password is restored below
        // before the retry.
        TestMail.servers.userManager.getUser(email).password = "changed"
        val texts = mutableListOf<String>()
        val watch = GlobalScope.launch(Dispatchers.Unconfined) { model.sync.state.collect { texts += it.text } }
        val id = send(to, "Refused")
        // A refused login must leave the row in the failed state, with sync idle.
        TestMail.settle(app) { state(id) == "failed" && !model.sync.state.value.active }
        watch.cancel()
        assertTrue(texts.toString(), "Check Outbox · delivery needs review" in texts)
        row(id, "Could not send. Review the account and retry.")
        TestMail.servers.userManager.getUser(email).password = "secret"
        // Going offline first makes the retry end in the queued state instead of sending at once.
        TestMail.online(false)
        app.onNodeWithTag("outbox-list").performScrollToNode(hasTestTag("outbox-retry:$id"))
        app.onNodeWithTag("outbox-retry:$id").performClick()
        TestMail.settle(app) { state(id) == "queued" }
        row(id, "Waiting for connection")
        // Internet returns without the app being told, so only the Send queued button below can
        // start delivery.
        quietlyOnline()
        app.onNodeWithTag("send-queued").performClick()
        // Delivery shows as the message arriving and its Outbox row disappearing.
        TestMail.settle(app) { inbox(to).isNotEmpty() && state(id) == null }
        assertEquals("Refused", inbox(to).single().subject)
    }

    @Test
    fun uncertainMailReturnsToDraftsAndQueuedMailIsDiscarded() {
        val email = account()
        TestMail.servers.userManager.getUser(email).password = "changed"
        val id = send(TestMail.user(), "Unsure")
        TestMail.settle(app) { state(id) == "failed" && !model.sync.state.value.active }
        app.onNodeWithTag("outbox-list").performScrollToNode(hasTestTag("outbox-mark-sent:$id"))
        // Marking a failed message as sent moves it to the unknown state rather than removing it.
        app.onNodeWithTag("outbox-mark-sent:$id").performClick()
        TestMail.settle(app) { state(id) == "unknown" }
        row(id, "Delivery uncertain. Check Sent or ask the recipient before sending again.")
        app.onNodeWithTag("outbox-open:$id").performClick()
        TestMail.settle(app) { model.screen == "compose" }
        // An uncertain message reopened in the composer shows a warning and cannot be sent from
        // there.
        app.onNodeWithText("This message will not be sent automatically", substring = true).assertExists()
        app.onNodeWithTag("send-mail").assertIsNotEnabled()
        app.onNodeWithTag("close-mail-draft").performClick()
        TestMail.settle(app) { model.screen == "outbox" }
        app.onNodeWithTag("outbox-list").performScrollToNode(hasTestTag("outbox-return-to-drafts:$id"))
        // Return to drafts takes the message off the Outbox; the end of the test finds it among
        // the drafts.
        app.onNodeWithTag("outbox-return-to-drafts:$id").performClick()
        TestMail.settle(app) { state(id) == null }
        app.onNodeWithTag("outbox-back").performClick()
        open(email)
        // Offline again, so the second message stays queued and can be discarded before it is
        // sent.
        TestMail.online(false)
        val queued = send(TestMail.user(), "Dropped")
        TestMail.settle(app) { state(queued) == "queued" }
        app.onNodeWithTag("outbox-back").performClick()
        // The Inbox status line points to the waiting Outbox.
        app.onNodeWithTag("mail-status-text").assertTextContains("Waiting for connection · Outbox")
        app.onNodeWithTag("view-outbox").performClick()
        TestMail.settle(app) { model.screen == "outbox" }
        app.onNodeWithTag("outbox-list").performScrollToNode(hasTestTag("outbox-discard:$queued"))
        // Discarding removes the queued message outright; the final check shows that it did not
        // become a draft.
        app.onNodeWithTag("outbox-discard:$queued").performClick()
        TestMail.settle(app) { state(queued) == null }
        // Connectivity is restored before the Drafts list is opened.
        TestMail.online(true)
        app.onNodeWithTag("outbox-back").performClick()
        drafts()
        TestMail.settle(app) { model.drafts.any { it.getString("id") == id } }
        assertTrue(model.drafts.none { it.getString("id") == queued })
    }

    @Test
    fun replyAndFromChangeTheSignature() {
        val other = account()
        val email = TestMail.user()
        // The message is delivered before its account is added, so that Inbox holds exactly one
        // message.
        TestMail.deliver(email, "Question", "Can you come?", from = "asker@example.test")
        account(email)
        val id = model.snapshot!!.accounts.first { it.email == email }.id
        // New messages default to the "formal" signature and replies to the "short" one.
        val set = JSONObject("""{"revision":0,"default_new":"formal","default_reply":"short","signatures":[
            {"id":"formal","name":"Formal","text":"Kind regards","styles":[]},{"id":"short","name":"Short","text":"Thanks","styles":[]}]}""")
        var saved = false
        // Saving must run on the UI thread; the callback flag lets the settle below wait for the
        // save to finish.
        app.runOnUiThread { model.saveSignatures(id, set) { saved = true } }
        TestMail.settle(app) { saved && model.messages.isNotEmpty() }
        val row = model.messages.single()
        app.onNodeWithTag("message:${row.identity}").performClick()
        TestMail.settle(app) { model.reader != null }
        // Reply waits while a Mail operation (marking the message read) runs.
        TestMail.settle(app) { runCatching { app.onNodeWithContentDescription("Reply").assertIsEnabled() }.isSuccess }
        app.onNodeWithContentDescription("Reply").performClick()
        TestMail.settle(app) { model.screen == "compose" && body() != null }
        app.onNodeWithTag("compose-title").assertTextContains("Reply")
        app.onNodeWithTag("compose-to").assertTextContains("asker@example.test")
        app.onNodeWithTag("compose-subject").assertTextContains("Re: Question")
        app.onNodeWithTag("compose-signature").assertTextContains("Short")
        // A reply body starts with two empty lines, then the reply signature "Thanks", then the
        // quoted original.
        bodyText().let { assertTrue(it, it.startsWith("\n\nThanks\n\n") && "> Can you come?" in it) }
        quiet()
        app.onNodeWithTag("compose-from").performScrollTo().performClick()
        // Switching From to the other account, which has no signatures, drops "Thanks" and leaves
        // the "On …" attribution first in the body.
        app.onNodeWithText(other).performClick()
        // Waits until the save has finished and the draft belongs to the other account.
        TestMail.settle(app) { !model.saving && model.editor!!.getString("account_id") != id }
        app.onNodeWithTag("compose-from").assertTextContains(other, substring = true)
        app.onNodeWithTag("compose-signature").assertTextContains("No signature")
        bodyText().let { assertTrue(it, it.startsWith("\n\nOn ") && "Thanks" !in it) }
        quiet()
        app.onNodeWithTag("compose-from").performClick()
        app.onNodeWithText(email).performClick()
        TestMail.settle(app) { !model.saving && model.editor!!.getString("account_id") == id }
        quiet()
        // Back on the first account, a signature chosen by hand replaces the reply default.
        app.onNodeWithTag("compose-signature").performScrollTo().performClick()
        app.onNodeWithTag("compose-signature:formal").performClick()
        TestMail.settle(app) { !model.saving && model.editor!!.optString("signature_id") == "formal" }
        bodyText().let { assertTrue(it, it.startsWith("\n\nKind regards\n\n") && "Thanks" !in it) }
    }

    @Test
    fun picturesAndAttachmentsAreRemovedAndLimited() {
        account()
        compose()
        app.onNodeWithTag("compose-attachment").performClick()
        // 15 × 1024 × 1024 + 1 = 15,728,641 bytes, one byte over the size that the error message
        // names.
        pick(Intent.ACTION_OPEN_DOCUMENT, file("big.bin", "application/octet-stream", ByteArray(15 * 1024 * 1024 + 1)))
        TestMail.settle(app) { runCatching { app.onNodeWithText("Attachments must be smaller than 15 MB").assertExists() }.isSuccess }
        // Dismisses the size error before the next pick.
        app.onNodeWithText("OK").performClick()
        app.onNodeWithTag("compose-attachment").performClick()
        pick(Intent.ACTION_OPEN_DOCUMENT, file("small.txt", "text/plain", "x".toByteArray()))
        app.onNodeWithTag("compose-picture").performClick()
        pick("android.provider.action.PICK_IMAGES", file("dot.png", "image/png", png()))
        TestMail.settle(app) { model.editor!!.getJSONArray("attachments").length() == 1 && model.editor!!.getJSONArray("body_images").length() == 1 }
        // The picture's content id sits at body_images[0].image.content_id and forms its remove
        // button's tag.
        val cid = model.editor!!.getJSONArray("body_images").getJSONObject(0).getJSONObject("image").getString("content_id")
        app.onNodeWithTag("compose-remove-picture:$cid").performScrollTo().performClick()
        // After these two clicks, the settle below expects both the attachment and the picture to
        // be gone.
        app.onNodeWithText("Remove").performScrollTo().performClick()
        TestMail.settle(app) { model.editor!!.getJSONArray("attachments").length() == 0 && model.editor!!.getJSONArray("body_images").length() == 0 }
        // No object replacement character must remain in the body where the picture stood.
        assertTrue('\uFFFC' !in model.editor!!.getString("body"))
        val many = JSONArray()
        // Builds 126 tiny text attachments, each carrying the same short base64 payload.
        repeat(126) { many.put(JSONObject().put("filename", "f$it.txt").put("mime_type", "text/plain").put("bytes", "eA==")) }
        // Sets the list straight into the editor instead of going through the picker 126 times.
        app.runOnUiThread { model.edit("attachments", many) }
        app.onNodeWithTag("compose-picture").performClick()
        pick("android.provider.action.PICK_IMAGES", file("dot.png", "image/png", png()))
        // With 126 attachments, one more picture is still accepted.
        TestMail.settle(app) { model.editor!!.getJSONArray("body_images").length() == 1 }
        app.onNodeWithTag("compose-attachment").performClick()
        pick(Intent.ACTION_OPEN_DOCUMENT, file("small.txt", "text/plain", "x".toByteArray()))
        // The next attachment is refused with the count message, and the attachment list stays at
        // 126.
        TestMail.settle(app) { runCatching { app.onNodeWithText("This message has too many pictures and attachments").assertExists() }.isSuccess }
        assertEquals(126, model.editor!!.getJSONArray("attachments").length())
    }

    /** The phone regains Internet before the app hears of it, so queued mail waits for 'Send queued'. */
    private fun quietlyOnline() {
        // The shadow manager serves the capabilities of its active network.
        val manager = app.activity.getSystemService(ConnectivityManager::class.java)!!
        // The capabilities object comes from the shadow factory and then gets only the Internet
        // capability.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}
