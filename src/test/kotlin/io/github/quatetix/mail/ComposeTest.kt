package io.github.quatetix.mail

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.internet.MimeMessage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the contacts app and the picture/file pickers: a content Uri's last segment is the address or file name. */
class PickedProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    init {
        TestMail.startDevice()
        Robolectric.setupContentProvider(PickedProvider::class.java, "com.android.contacts")
        Robolectric.setupContentProvider(PickedProvider::class.java, "test.files")
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val model get() = app.activity.model

    private fun body() = app.activity.window.decorView.findViewWithTag<MailNativeBody>("compose-body-editor")

    private fun inbox(email: String): List<MimeMessage> {
        val user = TestMail.servers.userManager.getUser(email)
        return TestMail.servers.managers.imapHostManager.getInbox(user).messages.map { it.mimeMessage }
    }

    /** Answers the next picker the app started with [uri]. */
    private fun pick(action: String, uri: Uri) {
        val activity = shadowOf(app.activity)
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        TestMail.settle(app) { request = activity.nextStartedActivityForResult; request != null }
        assertEquals(action, request!!.intent.action)
        app.runOnUiThread { activity.receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        app.waitForIdle()
    }

    private fun file(name: String, type: String, bytes: ByteArray): Uri {
        PickedProvider.files[name] = type to bytes
        // The file's bytes: opening a provider's file descriptor fails under Robolectric on Java 17 (module access).
        return Uri.parse("content://test.files/$name").also { uri ->
            shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        }
    }

    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out)
        return out.toByteArray()
    }

    private fun parts(part: Part): List<Part> =
        if (part.isMimeType("multipart/*")) (part.content as Multipart).let { m -> (0 until m.count).flatMap { parts(m.getBodyPart(it)) } } else listOf(part)

    @Test
    fun newMessageIsSentThroughOutbox() {
        val email = TestMail.user()
        TestMail.account(app, email)
        app.onNodeWithTag("compose-mail").performClick()
        TestMail.settle(app) { model.screen == "compose" }
        app.onNodeWithTag("compose-title").assertTextContains("New Message")
        app.onNodeWithTag("compose-from").assertTextContains(email, substring = true)
        app.onNodeWithTag("send-mail").assertIsNotEnabled()
        val to = TestMail.user()
        val cc = TestMail.user()
        app.onNodeWithTag("compose-to").performTextInput("")
        app.onNodeWithText("Contacts").performClick()
        pick(Intent.ACTION_PICK, Uri.parse("content://com.android.contacts/data/$to"))
        TestMail.settle(app) { model.editor?.optString("to") == to }
        app.onNodeWithText("Cc / Bcc").performClick()
        app.onNodeWithTag("compose-cc").performTextInput(cc)
        app.onNodeWithTag("compose-subject").performTextInput("First note")
        app.onNodeWithTag("compose-importance").performScrollTo().performClick()
        app.onNodeWithTag("compose-importance-choice-2").performClick()
        app.runOnUiThread { body().append("Bold and green") }
        app.runOnUiThread { body().setSelection(0, 4) }
        app.onNodeWithTag("compose-bold").performClick()
        app.runOnUiThread { body().setSelection(9, 14) }
        app.onNodeWithTag("compose-color").performClick()
        app.onNodeWithTag("compose-color-hex").performTextReplacement("#00aa00")
        app.onNodeWithTag("compose-color-apply").performClick()
        app.runOnUiThread { body().setSelection(14, 14) }
        app.onNodeWithTag("compose-picture").performClick()
        pick("android.provider.action.PICK_IMAGES", file("dot.png", "image/png", png()))
        TestMail.settle(app) { model.editor!!.getJSONArray("body_images").length() == 1 }
        app.onNodeWithTag("compose-attachment").performClick()
        pick(Intent.ACTION_OPEN_DOCUMENT, file("notes.txt", "text/plain", "attached text".toByteArray()))
        TestMail.settle(app) { model.editor!!.getJSONArray("attachments").length() == 1 }
        app.onNodeWithTag("send-mail").assertIsEnabled().performClick()
        TestMail.settle(app) { inbox(to).isNotEmpty() }
        val message = inbox(to).single()
        assertEquals("First note", message.subject)
        assertEquals(cc, message.getHeader("Cc").single())
        assertEquals("high", message.getHeader("Importance").single())
        val all = parts(message)
        val html = all.first { it.isMimeType("text/html") }.content as String
        assertTrue(html, Regex("<b>(<span[^>]*>)*Bold<").containsMatchIn(html) && "color:#00AA00\">green" in html && "<img src=\"cid:" in html)
        assertTrue(all.any { it.isMimeType("image/png") && it.disposition == Part.INLINE })
        assertEquals("attached text", String(all.first { it.fileName == "notes.txt" }.inputStream.readBytes()))
        assertEquals(1, inbox(cc).size)
        TestMail.settle(app) { model.screen == "outbox" && model.outbox.isEmpty() }
        app.onNodeWithTag("mail-status-text").assertTextContains("1 sent")
    }
}
