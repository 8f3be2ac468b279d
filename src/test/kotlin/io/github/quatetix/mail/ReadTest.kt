/*
 * Checks the message reader: opening a message with its details and neighbours, the delayed
 * mark-as-read, opening and saving attachments through system intents, external images allowed per
 * message or per sender, link confirmation, and opening a server search result outside the offline
 * cache. Messages are built with Jakarta Mail and put straight into a user's Inbox on the test
 * server; inbox adds the account and opens its Inbox until it shows the expected number of rows.
 * open(row) first returns to the list when the reader is showing, then waits until the reader's
 * key equals the row's key, so later assertions concern that message. Robolectric shadows record
 * started intents and the WebView's loaded HTML.
 */
package io.github.quatetix.mail

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.util.Date
import java.util.Properties
import android.app.Activity
import android.content.Intent
import android.net.Uri
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import java.io.File
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadTest {
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** Delivers a message built by [build] (From sender@example.test unless set) straight into [to]'s Inbox. */
    private fun deliver(to: String, subject: String, build: MimeMessage.() -> Unit) {
        val message = MimeMessage(Session.getInstance(Properties()))
        message.setFrom("sender@example.test")
        message.setRecipients(Message.RecipientType.TO, to)
        message.subject = subject
        message.sentDate = Date()
        // The builder runs after the defaults, so it can replace the sender, date or content.
        message.build()
        // Run after the builder, so headers match the content it set.
        message.saveChanges()
        TestMail.servers.userManager.getUser(to).deliver(message)
    }

    private fun seenOnServer(email: String, subject: String): Boolean {
        val user = TestMail.servers.userManager.getUser(email)
        return TestMail.servers.managers.imapHostManager.getInbox(user).messages
            .first { it.mimeMessage.subject == subject }.isSet(Flags.Flag.SEEN)
    }

    /** Lets the device clock run for about [millis]. */
    private fun pass(millis: Long) {
        var left = millis
        // Each call of the condition counts as 100 ms; for 2_000, left goes below zero on the 21st
        // call.
        TestMail.settle(app) { left -= 100; left < 0 }
    }

    private fun inbox(email: String, count: Int) {
        TestMail.account(app, email)
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        TestMail.settle(app) { app.activity.model.messages.size == count }
    }

    /**
     * Indexes the model's current list; an index outside it throws.
     */
    private fun open(index: Int) = open(app.activity.model.messages[index])

    private fun open(subject: String) = open(app.activity.model.messages.first { it.subject == subject })

    private fun open(row: MailRow) {
        // Rows can only be tapped on the message list, so an open reader is closed first and the
        // list must finish loading.
        if (app.activity.model.screen == "reader") {
            app.onNodeWithTag("reader-back").performClick()
            TestMail.settle(app) { app.activity.model.screen == "messages" && !app.activity.model.loading }
        }
        app.onNodeWithTag("message-list").performScrollToNode(hasTestTag("message:${row.identity}"))
        app.onNodeWithTag("message:${row.identity}").performClick()
        // Keys are compared as JSON text, so the wait ends only when the reader holds the tapped
        // message.
        TestMail.settle(app) { app.activity.model.reader?.getJSONObject("key")?.toString() == row.key.toString() }
    }

    @Test
    fun opensMessageWithDetailsAndNeighbours() {
        val email = TestMail.user()
        deliver(email, "First subject") {
            setFrom("Alice Smith <alice@example.test>")
            setRecipients(Message.RecipientType.CC, "carol@example.test")
            setText("First body")
            // Dated a minute earlier, so it sorts below the second message.
            sentDate = Date(System.currentTimeMillis() - 60_000)
        }
        TestMail.deliver(email, "Second subject", "Second body", from = "Bob Jones <bob@example.test>")
        inbox(email, 2)
        val (top, bottom) = app.activity.model.messages
        assertEquals(listOf("Second subject", "First subject"), listOf(top.subject, bottom.subject))
        open(top)
        app.onNodeWithTag("mail-reader").assertIsDisplayed()
        app.onNodeWithText(top.senderLabel).assertIsDisplayed()
        app.onNodeWithText(top.subject).assertIsDisplayed()
        // The body is the subject with "subject" replaced by "body": "Second subject" gives
        // "Second body".
        app.onNodeWithText(top.subject.replace("subject", "body")).assertIsDisplayed()
        // The newest message has no previous one, so that button is disabled.
        app.onNodeWithContentDescription("Previous message").assertIsNotEnabled()
        app.onNodeWithContentDescription("Next message").assertIsEnabled().performClick()
        TestMail.settle(app) { app.activity.model.reader?.getString("subject") == bottom.subject }
        app.onNodeWithContentDescription("Next message").assertIsNotEnabled()
        // Tapping the recipient line opens the Details dialog, closed again with Done.
        app.onNodeWithText("To: $email").performClick()
        app.onNodeWithText("Details").assertIsDisplayed()
        app.onNodeWithText("From: ${bottom.sender}").assertIsDisplayed()
        app.onNodeWithText("Cc: carol@example.test").assertIsDisplayed()
        app.onNodeWithText("Done").performClick()
        app.onNodeWithContentDescription("Previous message").assertIsEnabled().performClick()
        TestMail.settle(app) { app.activity.model.reader?.getString("subject") == top.subject }
        app.onNodeWithTag("reader-back").performClick()
        TestMail.settle(app) { app.activity.model.screen == "messages" }
        app.onNodeWithTag("message-list").assertIsDisplayed()
    }

    @Test
    fun marksReadAfterTheDelayUnlessLeftEarlier() {
        val email = TestMail.user()
        TestMail.deliver(email, "Left early", "a")
        TestMail.deliver(email, "Stayed", "b")
        TestMail.account(app, email)
        app.onNodeWithTag("open-settings").performClick()
        app.onNodeWithTag("settings-section-reading").performScrollTo().performClick()
        // Sets the read delay to 5 seconds; the wait confirms it reached the settings snapshot.
        app.onNodeWithText("5 seconds").performScrollTo().performClick()
        TestMail.settle(app) { app.activity.model.snapshot?.readDelay == 5 }
        // Settings can be nested more than one level deep, so back is pressed until the accounts
        // screen is left.
        while (app.activity.model.screen == "accounts") app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        TestMail.settle(app) { app.activity.model.messages.size == 2 }
        open("Left early")
        pass(2_000)
        app.onNodeWithTag("reader-back").performClick()
        // Time passes well beyond the delay after leaving, yet the message stays unread, so
        // leaving early cancels the mark.
        pass(6_000)
        assertFalse(seenOnServer(email, "Left early"))
        assertTrue(app.activity.model.messages.first { it.subject == "Left early" }.unread)
        open("Stayed")
        // Three seconds is still inside the 5-second delay, so the server flag is not set yet.
        pass(3_000)
        assertFalse(seenOnServer(email, "Stayed"))
        // After the delay the server's SEEN flag and the reader's state both change.
        TestMail.settle(app) { seenOnServer(email, "Stayed") && app.activity.model.reader?.optBoolean("unread") == false }
        app.onNodeWithTag("reader-back").performClick()
        TestMail.settle(app) { app.activity.model.messages.first { it.subject == "Stayed" }.unread.not() }
    }

    @Test
    fun opensAndSavesAttachments() {
        val email = TestMail.user()
        deliver(email, "With files") {
            // A text body plus a named text part, so the message carries one attachment.
            setContent(MimeMultipart(
                MimeBodyPart().apply { setText("See the file") },
                MimeBodyPart().apply { setText("attached words"); fileName = "notes.txt" },
            ))
        }
        inbox(email, 1)
        open(0)
        // The label counts attachments; tapping it shows the attachment list.
        app.onNodeWithText("1 attachments").performClick()
        val activity = shadowOf(app.activity)
        activity.clearNextStartedActivities()
        app.onNodeWithTag("attachment-open:0").performClick()
        var viewer: Intent? = null
        // nextStartedActivity takes the intent off the shadow's queue, so the first non-null one
        // is kept across calls.
        TestMail.settle(app) { viewer = viewer ?: activity.nextStartedActivity; viewer != null }
        assertEquals(Intent.ACTION_VIEW, viewer!!.action)
        // The viewer gets a content URI, not a file path; the bytes sit in a copy under the
        // cache's attachments folder.
        assertEquals("content", viewer!!.data!!.scheme)
        val cached = File(app.activity.cacheDir, "attachments").walk().first { it.name == "notes.txt" }
        assertEquals("attached words", cached.readText())

        val target = File.createTempFile("saved", ".txt")
        answerCreateDocument(Uri.fromFile(target))
        // Saving writes the attachment's bytes to the document the picker answered.
        TestMail.settle(app) { target.readText() == "attached words" }

        // The folder does not exist, so the save cannot succeed; the app answers with an OK dialog
        // and leaves model.error null.
        answerCreateDocument(Uri.fromFile(File(target.parentFile, "missing-dir/saved.txt")))
        TestMail.settle(app) { app.onAllNodesWithText("OK").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, app.activity.model.error)
        app.onNodeWithText("OK").performClick()
    }

    /** Taps Save and plays the document picker: answers the app's ACTION_CREATE_DOCUMENT with [uri]. */
    private fun answerCreateDocument(uri: Uri) {
        val activity = shadowOf(app.activity)
        activity.clearNextStartedActivities()
        app.onNodeWithTag("attachment-save:0").performClick()
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Like the viewer intent above, the request is taken off the queue once and kept.
        TestMail.settle(app) { request = request ?: activity.nextStartedActivityForResult; request != null }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request!!.intent.action)
        // The result is delivered on the UI thread, as the activity would receive it.
        app.runOnUiThread { activity.receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    private fun webView(): WebView {
        // Depth-first search of the view tree; the first WebView found is returned.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Throws if the reader shows no WebView.
        return find(app.activity.window.decorView)!!
    }

    /**
     * The HTML most recently passed to loadDataWithBaseURL, so it reflects the current image
     * setting.
     */
    private fun shownHtml() = shadowOf(webView()).lastLoadDataWithBaseURL.data

    private fun imageButton(label: String) {
        // Waits for the permission change to finish before reading the button's label.
        TestMail.settle(app) { !app.activity.model.imagePermissionBusy }
        app.onNodeWithTag("reader-image-permission").assertTextEquals(label)
    }

    @Test
    fun externalImagesLoadOnRequestPerMessageOrSender() {
        val email = TestMail.user()
        // One remote image and one link, used for the image and link checks below.
        val html = """<p>Hi</p><img src="http://127.0.0.1:9/pixel.png"><a href="https://example.test/page">page</a>"""
        for (subject in listOf("Pictures one", "Pictures two")) deliver(email, subject) { setContent(html, "text/html") }
        inbox(email, 2)
        open("Pictures one")
        imageButton("Load external images")
        // Before permission the image address is absent from the HTML given to the WebView.
        assertFalse("pixel.png" in shownHtml())
        app.onNodeWithTag("reader-image-permission").performClick()
        app.onNodeWithTag("confirm-load-images").performClick()
        imageButton("Block external images")
        // After confirming, the same HTML is shown again with the image address in place.
        TestMail.settle(app) { "http://127.0.0.1:9/pixel.png" in shownHtml() }

        open("Pictures two")
        // Permission for the first message does not carry over to the second, though both have the
        // same sender.
        imageButton("Load external images")
        app.onNodeWithTag("reader-image-permission").performClick()
        app.onNodeWithTag("remember-sender-images").performClick()
        app.onNodeWithTag("confirm-load-images").performClick()
        imageButton("Block images from this sender")

        open("Pictures one")
        // The sender permission now also covers the first message, so its button offers to block
        // the sender.
        imageButton("Block images from this sender")
        app.onNodeWithTag("reader-image-permission").performClick()
        // Blocking the sender takes back that permission, and the second message loses it too.
        imageButton("Load external images")
        open("Pictures two")
        imageButton("Load external images")

        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.test/page")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Answering true keeps the WebView from following the link; the app asks first instead.
        app.runOnUiThread { assertTrue(webView().webViewClient.shouldOverrideUrlLoading(webView(), link)) }
        TestMail.settle(app) { app.onAllNodesWithText("Open external link?").fetchSemanticsNodes().isNotEmpty() }
        val activity = shadowOf(app.activity)
        activity.clearNextStartedActivities()
        app.onNodeWithText("Open").performClick()
        // Confirming starts an activity with the link's address.
        assertEquals(Uri.parse("https://example.test/page"), activity.nextStartedActivity.data)
    }

    @Test
    fun serverSearchOpensMessageOutsideTheCache() {
        val email = TestMail.user()
        TestMail.deliver(email, "Recent", "kept offline")
        deliver(email, "Archived plan") {
            setText("older than the offline window")
            // 3L makes the product Long: 3 × 365 × 24 × 3600 × 1000 is 94_608_000_000 ms, beyond
            // the Int range.
            sentDate = Date(System.currentTimeMillis() - 3L * 365 * 24 * 3600 * 1000)
        }
        // Only the recent message is in the cached inbox; the archived one is found by searching
        // the server.
        inbox(email, 1)
        app.onNodeWithTag("search-on-server").performClick()
        app.onNodeWithTag("mail-search").performTextInput("Archived")
        TestMail.settle(app) { app.activity.model.messages.any { it.online } }
        open("Archived plan")
        app.onNodeWithText("Opened online · outside offline cache").assertIsDisplayed()
        app.onNodeWithText("older than the offline window").assertIsDisplayed()
        // Trash is disabled for a message opened online.
        app.onNodeWithTag("reader-trash-mail").assertIsNotEnabled()
        // Opening the online message sets SEEN on the server copy, possibly after a delay, so the
        // test waits for it.
        TestMail.settle(app) { seenOnServer(email, "Archived plan") }
    }
}
