package io.github.quatetix.mail

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val model get() = app.activity.model

    private fun node(tag: String) = app.onNodeWithTag(tag).performScrollTo()

    private fun type(tag: String, text: String) {
        node(tag).performTextReplacement(text)
    }

    private fun openForm() {
        app.onNodeWithTag("open-settings").performClick()
        node("settings-section-accounts").performClick()
        app.onNodeWithTag("add-mail-account").performClick()
    }

    private fun connectAndWait() {
        quiet()
        node("connect-mail-account").assertIsEnabled().performClick()
        TestMail.settle(app) { !model.connecting && !model.sync.state.value.active }
    }

    private fun openInbox(email: String, subject: String) {
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        TestMail.settle(app) { model.messages.any { it.subject == subject } }
        app.onNodeWithText(subject).assertIsDisplayed()
    }

    @Test
    fun imapAccountFromTheForm() {
        val email = TestMail.user()
        TestMail.deliver(email, "Welcome over IMAP", "Hello")
        openForm()
        type("account-name", "Work")
        type("sender-name", "Tess")
        node("account-email").performClick()
        type("account-email", email)
        // Leaving the address field with automatic discovery on looks the servers up.
        quiet()
        node("imap-password").performClick()
        TestMail.settle(app) { !model.connecting && !model.sync.state.value.active }
        node("imap-host").assertTextContains("127.0.0.1")
        node("imap-port").assertTextContains("${TestMail.imapPort}")
        node("smtp-port").assertTextContains("${TestMail.smtpPort}")
        node("smtp-user").assertTextContains(email)
        app.onNodeWithText("Settings found at 127.0.0.1:", substring = true).performScrollTo().assertIsDisplayed()
        type("imap-password", "secret")
        node("account-poll-interval").performClick()
        app.onNodeWithTag("account-poll-interval-choice-5").performClick()
        connectAndWait()
        val account = model.snapshot!!.accounts.single { it.email == email }
        val stored = listOf(account.name, account.senderName, account.protocol, account.intervalSeconds, account.window)
        assertEquals(listOf("Work", "Tess", "imap", 3600, "six_months"), stored)
        assertTrue(account.enabled)
        app.onNodeWithText("Work").assertIsDisplayed()
        openInbox(email, "Welcome over IMAP")
    }

    @Test
    fun formRefusesBlanksBadPortsAndWrongPasswords() {
        val email = TestMail.user("right")
        openForm()
        // Typed by hand: automatic discovery off, both STARTTLS switches left off for TLS from the start.
        node("automatic-mail-discovery").performClick()
        type("account-name", "Typed")
        type("account-email", email)
        type("imap-host", "127.0.0.1")
        type("imap-port", "${TestMail.imapPort}")
        type("smtp-host", "127.0.0.1")
        type("smtp-port", "${TestMail.smtpPort}")
        node("connect-mail-account").assertIsNotEnabled()
        type("imap-password", "wrong")
        node("connect-mail-account").assertIsEnabled()
        for (port in listOf("0", "65536", "99a", "")) {
            type("smtp-port", port)
            node("connect-mail-account").assertIsNotEnabled()
        }
        type("smtp-port", "${TestMail.smtpPort}")
        type("smtp-user", " ")
        node("connect-mail-account").assertIsNotEnabled()
        type("smtp-user", email)
        connectAndWait()
        app.onNodeWithTag("mail-error").assertTextContains("The server refused the sign-in", substring = true)
        app.onNodeWithTag("dismiss-mail-error").performClick()
        // Both logins are checked: a right incoming password with a wrong SMTP one is refused as well.
        type("imap-password", "right")
        app.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performScrollTo().performClick()
        node("connect-mail-account").assertIsNotEnabled()
        type("smtp-password", "wrong")
        connectAndWait()
        app.onNodeWithTag("mail-error").assertTextContains("The server refused the sign-in", substring = true)
        assertTrue(model.snapshot!!.accounts.none { it.email == email })
        app.onNodeWithTag("dismiss-mail-error").performClick()
        // The form stays open with what was typed; back closes it and leaves the Accounts page in place.
        node("imap-host").assertTextContains("127.0.0.1")
        app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithTag("imap-host").assertDoesNotExist()
        app.onNodeWithTag("add-mail-account").performClick()
        app.onNodeWithText("Cancel").performScrollTo().performClick()
        app.onNodeWithTag("imap-host").assertDoesNotExist()
        app.onNodeWithTag("add-mail-account").assertIsDisplayed()
    }

    @Test
    fun accountSettingsReachTheEngineAndOutliveARestart() {
        val imap = added(TestMail.user())
        val pop = added(TestMail.user(), "pop3")
        app.onNodeWithTag("open-settings").performClick()
        node("settings-section-accounts").performClick()
        val status = "imap-idle-status:${imap.id}"
        TestMail.settle(app) { model.idleState.value[imap.id] == "Waiting for Inbox changes" }
        node(status).assertTextContains("Waiting for Inbox changes")
        node("imap-idle:${imap.id}").performClick()
        node(status).assertTextContains("Live updates off for this account; scheduled checks continue")
        choose("poll:${imap.id}", 5) { account(imap.id).intervalSeconds == 3600 }
        choose("download-window:${imap.id}", 0) { account(imap.id).window == "one_month" }
        choose("retention:${pop.id}", 3) { account(pop.id).deleteAfterDays == 14 }
        enabledSwitch(pop).performScrollTo().performClick()
        TestMail.settle(app) { !account(pop.id).enabled }
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()

        // A restart: the activity is made again with a new model over the same app data.
        app.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        app.activityRule.scenario.recreate()
        TestMail.settle(app) { model.snapshot?.accounts?.count { it.id == imap.id || it.id == pop.id } == 2 }
        app.onNodeWithTag("open-settings").performClick()
        node("settings-section-accounts").performClick()
        node("poll:${imap.id}").assertTextContains("Every hour")
        node("download-window:${imap.id}").assertTextContains("Last month")
        node(status).assertTextContains("Live updates off for this account; scheduled checks continue")
        node("retention:${pop.id}").assertTextContains("After 14 days")
        enabledSwitch(imap).assertIsOn()
        enabledSwitch(pop).assertIsOff()

        // Loading the settings into the editor opens the form with the account's servers and no password.
        app.onNode(hasText("Load settings into editor", substring = true) and hasAnySibling(hasText(imap.email)))
            .performScrollTo().performClick()
        node("imap-host").assertTextContains("127.0.0.1")
        node("imap-port").assertTextContains("${TestMail.imapPort}")
        node("smtp-user").assertTextContains(imap.email)
        node("connect-mail-account").assertIsNotEnabled()
    }

    @Test
    fun pop3AccountFromTheForm() {
        val email = TestMail.user()
        TestMail.deliver(email, "Welcome over POP3", "Hello")
        openForm()
        node("incoming-protocol").performClick()
        app.onNodeWithTag("incoming-protocol-choice-1").performClick()
        type("account-name", "Home")
        type("account-email", email)
        quiet()
        node("discover-mail-servers").performClick()
        TestMail.settle(app) { !model.connecting && !model.sync.state.value.active }
        node("imap-port").assertTextContains("${TestMail.pop3Port}")
        node("pop3-retention").performClick()
        app.onNodeWithTag("pop3-retention-choice-2").performClick()
        type("imap-password", "secret")
        connectAndWait()
        val account = model.snapshot!!.accounts.single { it.email == email }
        assertEquals("pop3", account.protocol)
        assertEquals(7, account.deleteAfterDays)
        openInbox(email, "Welcome over POP3")
    }

    // Added through the model (the form has its own tests) once the start-up checks are over.
    private fun added(email: String, protocol: String = "imap"): MailAccount {
        quiet()
        return TestMail.account(app, email, protocol)
    }

    // The Enabled switch on the account's card (the live-updates row is a switch too).
    private fun enabledSwitch(account: MailAccount) =
        app.onNode(isToggleable() and hasAnySibling(hasText(account.email)) and !hasText("IMAP live updates"))

    private fun account(id: String) = model.snapshot!!.accounts.single { it.id == id }

    private fun quiet() = TestMail.settle(app) { !model.operationsPending && !model.sync.state.value.active }

    // Picks a choice once no operation holds the account controls disabled, and waits until it has reached the engine.
    private fun choose(tag: String, index: Int, reached: () -> Boolean) {
        quiet()
        node(tag).performClick()
        app.onNodeWithTag("$tag-choice-$index").performClick()
        TestMail.settle(app, condition = reached)
        quiet()
    }
}
