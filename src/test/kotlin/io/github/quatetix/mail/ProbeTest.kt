package io.github.quatetix.mail

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun imapAccountListsInbox() {
        val email = TestMail.user()
        TestMail.deliver(email, "Hello from the server", "Body text")
        val account = TestMail.account(app, email)
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        TestMail.settle(app) { app.activity.model.messages.isNotEmpty() }
        app.onNodeWithText("Hello from the server").assertIsDisplayed()
    }
}
