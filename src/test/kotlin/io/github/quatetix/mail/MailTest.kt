package io.github.quatetix.mail

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MailTest {
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val model get() = app.activity.model

    private fun status() = model.sync.state.value.text

    private fun openInbox(email: String) {
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        TestMail.settle(app) { !model.loading && model.screen == "messages" }
    }

    /** Delivers one message, runs [check] and waits until the status line reports it and the list shows it. */
    private fun checkFinds(email: String, subject: String, check: () -> Unit) {
        TestMail.deliver(email, subject, "Text of $subject")
        TestMail.settle(app) { !model.sync.state.value.active && !model.operationsPending }
        check()
        TestMail.settle(app) { status() == "1 downloaded" && model.messages.any { it.subject == subject } }
    }

    @Test
    fun everyCheckControlDownloadsNewMail() {
        val email = TestMail.user()
        TestMail.deliver(email, "Hello from the server", "Body text")
        TestMail.account(app, email)
        checkFinds(email, "Found by refresh all") { app.onNodeWithTag("refresh-all-accounts").performClick() }
        app.onNodeWithTag("mail-status-text").assertTextEquals("1 downloaded")
        openInbox(email)
        app.onNodeWithText("Hello from the server").assertIsDisplayed()
        app.onNodeWithText("Found by refresh all").assertIsDisplayed()
        checkFinds(email, "Found by folder sync") { app.onNodeWithTag("sync-folder").performClick() }
        checkFinds(email, "Found by pulling") {
            app.onNodeWithTag("message-list").performTouchInput { swipeDown(top, bottom) }
        }
        app.onNodeWithTag("message-list").performScrollToNode(hasText("Found by pulling"))
        app.onNodeWithTag("messages-back").performClick()
        app.onNodeWithTag("open-settings").performClick()
        app.onNodeWithTag("settings-section-sync").performClick()
        checkFinds(email, "Found by sync now") { app.onNodeWithText("Sync now").performScrollTo().performClick() }
    }

    @Test
    fun cancelStopsARunningCheck() {
        val email = TestMail.user()
        TestMail.account(app, email)
        repeat(40) { TestMail.deliver(email, "Bulk $it", "Bulk text $it") }
        app.onNodeWithTag("refresh-all-accounts").performClick()
        TestMail.settle(app) { model.sync.state.value.operation != null && status().startsWith("Fetching") }
        app.onNodeWithTag("cancel-mail-operation").performClick()
        TestMail.settle(app) { !model.sync.state.value.active && !model.operationsPending }
        openInbox(email)
        assertEquals(null, model.error)
        check(model.messages.size < 40) { "the check ran on: ${model.messages.size}" }
        check("downloaded" !in status()) { status() }
    }

    @Test
    fun offlineCheckTellsSoAndCachedMailStaysReadable() {
        val email = TestMail.user()
        TestMail.deliver(email, "Kept on the phone", "Readable offline")
        TestMail.account(app, email)
        TestMail.online(false)
        app.onNodeWithTag("refresh-all-accounts").performClick()
        val offline = "Connect to the internet to check or open server mail. Cached mail remains available."
        TestMail.settle(app) { status() == offline }
        app.onNodeWithTag("mail-status-text").assertTextEquals(offline)
        app.onNodeWithTag("dismiss-mail-error").performClick()
        openInbox(email)
        app.onNodeWithText("Kept on the phone").performClick()
        TestMail.settle(app) { model.reader != null }
        app.onNodeWithText("Readable offline", substring = true).assertIsDisplayed()
    }
}
