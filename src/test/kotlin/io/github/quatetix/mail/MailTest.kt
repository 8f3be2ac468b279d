/*
 * Covers the main mail flows against the test servers held by TestMail: every control that starts
 * a check, cancelling, offline use, the unified views and folder tree, on-device and server
 * search, paging, notification digests and the launcher badge. Each test makes fresh users, puts
 * mail on the server with TestMail.deliver or append, adds accounts through the app, then drives
 * the UI by test tag and waits on model state through TestMail.settle. idle is the common barrier:
 * no sync active, no operations pending and nothing loading, so a step does not overlap a check
 * started earlier. Results are read from the model, the status line, the shadow
 * NotificationManager and the badge provider.
 */
package io.github.quatetix.mail

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.platform.app.InstrumentationRegistry
import com.icegreen.greenmail.store.MailFolder
import jakarta.mail.Flags
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.util.Date
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailTest {
    /**
     * Runs before the rule property is initialized, as Kotlin keeps declaration order.
     */
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val model get() = app.activity.model

    /**
     * The text of the sync state, as shown in the status line.
     */
    private fun status() = model.sync.state.value.text

    /** Adds an account and waits until the checks it starts are over. */
    private fun account(email: String) = TestMail.account(app, email).also { idle() }

    /**
     * All three must hold: a finished sync can still leave queued operations or a list load
     * running.
     */
    private fun idle() = TestMail.settle(app) { !model.sync.state.value.active && !model.operationsPending && !model.loading }

    private fun user(email: String) = TestMail.servers.userManager.getUser(email)

    /** A folder made on the server, as another mail program would make it. */
    private fun folder(email: String, name: String) =
        TestMail.servers.managers.imapHostManager.createMailbox(user(email), name)

    /**
     * Sets the flag on the server copy of the first Inbox message with that subject; first throws
     * NoSuchElementException when none matches.
     */
    private fun flag(email: String, subject: String, flag: Flags.Flag) =
        TestMail.servers.managers.imapHostManager.getInbox(user(email)).messages
            .first { it.mimeMessage.subject == subject }.setFlag(flag, true)

    /** A message dated [daysAgo] days back, put into [folder] on the server. */
    private fun append(folder: MailFolder, subject: String, text: String, daysAgo: Long = 0) {
        val message = MimeMessage(Session.getInstance(Properties()))
        message.setFrom("archive@example.test")
        message.subject = subject
        message.setText(text)
        // One day is 86_400_000 ms; with daysAgo 400 the date is 34_560_000_000 ms back, a value
        // that needs the Long arithmetic used here.
        message.sentDate = Date(System.currentTimeMillis() - daysAgo * 86_400_000L)
        // saveChanges fills in the headers from the fields set above before the message is stored.
        message.saveChanges()
        // The server's stored date is set to the same sent date, so both dates agree.
        folder.appendMessage(message, Flags(), message.sentDate)
    }

    /** Opens the view behind [tag] on the mailboxes screen and answers the subjects it lists. */
    private fun view(tag: String): List<String> {
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag(tag))
        app.onNodeWithTag(tag).performClick()
        TestMail.settle(app) { !model.loading && model.screen == "messages" }
        // Sorted, so callers compare against a fixed order whatever order the list uses.
        return model.messages.map { it.subject }.sorted()
    }

    private fun searchFor(text: String, vararg subjects: String) {
        // Replacement clears the previous query, so consecutive searches do not append to each
        // other.
        app.onNodeWithTag("mail-search").performTextReplacement(text)
        // With no subjects given, this waits for an empty result list.
        TestMail.settle(app) { !model.loading && model.messages.map { it.subject }.sorted() == subjects.sorted() }
    }

    /** Delivers one message, runs [check] and waits until the status line reports it and the list shows it. */
    private fun checkFinds(email: String, subject: String, check: () -> Unit) {
        TestMail.deliver(email, subject, "Text of $subject")
        // Waits for any earlier check to end first, so the status "1 downloaded" below can only
        // come from the control under test.
        idle()
        check()
        TestMail.settle(app) { status() == "1 downloaded" && model.messages.any { it.subject == subject } }
    }

    @Test
    fun everyCheckControlDownloadsNewMail() {
        val email = TestMail.user()
        // Delivered before the account exists, so the first check downloads it and the inbox is
        // not empty later.
        TestMail.deliver(email, "Hello from the server", "Body text")
        account(email)
        app.onNodeWithTag("open-settings").performClick()
        app.onNodeWithTag("settings-section-sync").performClick()
        // Live updates (IDLE) would fetch the new mail before the control under test does.
        app.onNodeWithTag("imap-idle-mail").performScrollTo().performClick()
        // Each call delivers a new message, so every control must find exactly one new message.
        checkFinds(email, "Found by sync now") { app.onNodeWithText("Sync now").performScrollTo().performClick() }
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()
        checkFinds(email, "Found by refresh all") { app.onNodeWithTag("refresh-all-accounts").performClick() }
        // The status line on the mailboxes screen shows the same text as the model.
        app.onNodeWithTag("mail-status-text").assertTextEquals("1 downloaded")
        view("account-inbox:$email")
        app.onNodeWithTag("message-list").performScrollToNode(hasText("Hello from the server"))
        checkFinds(email, "Found by folder sync") { app.onNodeWithTag("sync-folder").performClick() }
        // The list is scrolled to its first row before the swipe, since a pull down only starts at
        // the top.
        checkFinds(email, "Found by pulling") {
            app.onNodeWithTag("message-list").performScrollToIndex(0).performTouchInput { swipeDown(top, bottom) }
        }
        app.onNodeWithTag("message-list").performScrollToNode(hasText("Found by pulling"))
    }

    @Test
    fun cancelStopsARunningCheck() {
        val email = TestMail.user()
        account(email)
        // Enough messages that the check is still fetching when Cancel is pressed.
        repeat(150) { TestMail.deliver(email, "Bulk $it", "Bulk text $it") }
        app.onNodeWithTag("refresh-all-accounts").performClick()
        // Waits for a running operation whose status is Fetching, so Cancel hits a check in
        // progress.
        TestMail.settle(app) { model.sync.state.value.operation != null && status().startsWith("Fetching") }
        app.onNodeWithTag("cancel-mail-operation").performClick()
        idle()
        // Cancelling must not surface as an error.
        assertEquals(null, model.error)
        // Fewer than 150 rows shows the check stopped before it had fetched everything.
        check(model.messages.size < 150) { "the check ran on: ${model.messages.size}" }
        check("downloaded" !in status()) { status() }
    }

    @Test
    fun offlineCheckTellsSoAndCachedMailStaysReadable() {
        val email = TestMail.user()
        TestMail.deliver(email, "Kept on the phone", "Readable offline")
        // The account is added while online, so the message is cached before the network goes
        // away.
        account(email)
        TestMail.online(false)
        app.onNodeWithTag("refresh-all-accounts").performClick()
        val offline = "Connect to the internet to check or open server mail. Cached mail remains available."
        TestMail.settle(app) { model.error == offline }
        app.onNodeWithTag("mail-error").assertTextEquals(offline)
        // Dismissed so the error does not cover the mailboxes before the cached inbox is opened.
        app.onNodeWithTag("dismiss-mail-error").performClick()
        view("account-inbox:$email")
        app.onNodeWithText("Kept on the phone").performClick()
        TestMail.settle(app) { model.reader != null }
        app.onNodeWithText("Readable offline", substring = true).assertIsDisplayed()
    }

    @Test
    fun browsesViewsAndTheServersFolderTree() {
        val work = TestMail.user()
        val home = TestMail.user()
        // The parent folder exists first; the dotted name below is shown by the app as its child.
        folder(work, "Projects")
        append(folder(work, "Projects.Alpha"), "In a subfolder", "Nested")
        TestMail.deliver(work, "Work unread", "One")
        TestMail.deliver(work, "Work flagged", "Two")
        // This message is both flagged and seen, so it belongs to the flagged view but not the
        // unread one.
        flag(work, "Work flagged", Flags.Flag.FLAGGED)
        flag(work, "Work flagged", Flags.Flag.SEEN)
        TestMail.deliver(home, "Home read", "Three")
        flag(home, "Home read", Flags.Flag.SEEN)
        account(work)
        account(home)
        // All inboxes holds the Inbox messages of both accounts but not the subfolder's message.
        assertEquals(listOf("Home read", "Work flagged", "Work unread"), view("mailbox-all-inboxes"))
        app.onNodeWithText("Home read").assertIsDisplayed()
        app.onNodeWithTag("messages-back").performClick()
        // The unread view spans folders: it takes the unread subfolder message and skips both seen
        // messages.
        assertEquals(listOf("In a subfolder", "Work unread"), view("mailbox-unread"))
        app.onNodeWithTag("messages-back").performClick()
        assertEquals(listOf("Work flagged"), view("mailbox-flagged"))
        app.onNodeWithTag("messages-back").performClick()
        assertEquals(listOf("Home read"), view("account-inbox:$home"))
        app.onNodeWithTag("messages-back").performClick()
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("folder:Projects"))
        // Subfolders start collapsed, so the child row is not composed yet.
        app.onNodeWithTag("folder:Projects.Alpha").assertDoesNotExist()
        app.onNodeWithTag("expand-folder:Projects").performClick()
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("folder:Projects.Alpha"))
        app.onNodeWithTag("folder:Projects.Alpha").assertTextContains("Alpha", substring = true)
        // A second tap collapses the folder again; the third below reopens it before opening the
        // child.
        app.onNodeWithTag("expand-folder:Projects").performClick()
        app.onNodeWithTag("folder:Projects.Alpha").assertDoesNotExist()
        app.onNodeWithTag("expand-folder:Projects").performClick()
        assertEquals(listOf("In a subfolder"), view("folder:Projects.Alpha"))
        // The title shows only the last part of the folder name.
        app.onNodeWithTag("messages-title").assertTextEquals("Alpha")
    }

    @Test
    fun searchFiltersOnDeviceAndAllMailWidensIt() {
        val email = TestMail.user()
        // Kept out of the Inbox, so only the all-mail search can reach it.
        append(folder(email, "Receipts"), "Invoice for the bike", "Paid")
        TestMail.deliver(email, "Invoice for the car", "Due")
        TestMail.deliver(email, "Lunch on Friday", "Pizza")
        account(email)
        view("account-inbox:$email")
        // Lower-case "invoice" matches "Invoice for the car", so the on-device search ignores
        // case.
        searchFor("invoice", "Invoice for the car")
        app.onNodeWithText("Lunch on Friday").assertDoesNotExist()
        // Widening to all mail adds the Receipts message, giving two results.
        app.onNodeWithTag("search-all-mail").performClick()
        TestMail.settle(app) { !model.loading && model.messages.size == 2 }
        app.onNodeWithText("Invoice for the bike").assertIsDisplayed()
        searchFor("nothing like this")
        app.onNodeWithTag("message-list-empty").assertTextEquals("No matching messages")
    }

    private fun scrollToEnd(count: Int) {
        // Scrolling to the last loaded row makes the list load its next page; the wait ends when
        // the count reaches the expected total.
        app.onNodeWithTag("message-list").performScrollToIndex(model.messages.size - 1)
        TestMail.settle(app) { !model.loading && model.messages.size == count }
    }

    @Test
    fun pagesPastFiftyOnDeviceAndOnServerWhereOldMailOpensOnline() {
        val email = TestMail.user()
        // 51 messages, one more than the first page of 50.
        repeat(51) { TestMail.deliver(email, "Page $it", "Paged text") }
        // Dated 400 days back; the inbox on the device never holds it, as the counts below show.
        append(TestMail.servers.managers.imapHostManager.getInbox(user(email)), "Page from last year", "Old text", 400)
        account(email)
        view("account-inbox:$email")
        assertEquals(50, model.messages.size)
        // The 51st row comes from the device; the old message is not among them.
        scrollToEnd(51)
        app.onNodeWithTag("message-list").performScrollToNode(hasTestTag("message:${model.messages[50].identity}"))
        app.onNodeWithTag("search-on-server").performClick()
        app.onNodeWithTag("mail-search").performTextReplacement("Page")
        // The server search starts again with a first page of 50.
        TestMail.settle(app) { !model.loading && model.messages.size == 50 }
        // The second page brings 52 in all: the 51 recent messages plus the old one, the only row
        // marked online.
        scrollToEnd(52)
        val old = model.messages.single { it.online }
        assertEquals("Page from last year", old.subject)
        app.onNodeWithTag("message-list").performScrollToNode(hasTestTag("message:${old.identity}"))
        app.onNodeWithTag("message:${old.identity}").performClick()
        // The reader must open the old message from the server, not from the cache.
        TestMail.settle(app) { model.reader?.optBoolean("online") == true }
        app.onNodeWithText("Old text", substring = true).assertIsDisplayed()
    }

    /**
     * A getter, so every read sees the activity's current NotificationManager shadow.
     */
    private val notifications get() = shadowOf(app.activity.getSystemService(NotificationManager::class.java))

    /**
     * Each account's digest is the notification with id 1 under that account's tag; it is null
     * when none is posted.
     */
    private fun digest(account: MailAccount) = notifications.getNotification(MailNotifications.tag(account.id), 1)

    /**
     * A missing notification or text turns into the string "null", since Kotlin's toString on a
     * null receiver answers that.
     */
    private fun text(notification: Notification?) = notification?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun syncSettings(vararg tags: String) {
        app.onNodeWithTag("open-settings").performClick()
        app.onNodeWithTag("settings-section-sync").performClick()
        // Each tag is a toggle in the sync section; tapping it flips the setting.
        tags.forEach { app.onNodeWithTag(it).performScrollTo().performClick() }
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()
        // Fails with IllegalStateException unless the two backs reached the mailboxes screen.
        check(model.screen == "mailboxes")
    }

    @Test
    fun newMailPostsOneDigestPerAccountThatOpensItsInbox() {
        // Without this permission the app's notifications would not be allowed on the emulated
        // device.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val work = account(TestMail.user())
        val home = account(TestMail.user())
        // The checks run while adding the accounts post nothing.
        assertEquals(0, notifications.size())
        // Turns previews on, so a single new message shows its sender and subject.
        syncSettings("mail-notification-previews")
        TestMail.deliver(work.email, "Lunch at noon?", "Pizza", from = "alice@example.test")
        TestMail.deliver(home.email, "First", "1")
        TestMail.deliver(home.email, "Second", "2")
        app.onNodeWithTag("refresh-all-accounts").performClick()
        TestMail.settle(app) { notifications.size() == 2 }
        assertEquals("Test imap", digest(work).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("alice@example.test · Lunch at noon?", text(digest(work)))
        // With two new messages the digest shows a count instead of a preview.
        assertEquals("2 new unread messages", text(digest(home)))
        // Turns previews off again, so the next digest shows a count even for one message, in the
        // singular.
        syncSettings("mail-notification-previews")
        TestMail.deliver(work.email, "Coffee later?", "Espresso", from = "alice@example.test")
        idle()
        app.onNodeWithTag("refresh-all-accounts").performClick()
        TestMail.settle(app) { text(digest(work)) == "1 new unread message" }
        // The work account's digest was replaced in place, so there are still two notifications.
        assertEquals(2, notifications.size())
        // The PendingIntent's saved intent is what a tap on the digest would deliver to the
        // activity.
        val tap = shadowOf(digest(work).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        val launch = app.activity.intent
        app.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, tap) }
        // The test's ActivityScenario knows its activity by the launch intent, which onNewIntent replaced.
        app.runOnUiThread { app.activity.intent = launch }
        // The tap opens the work account's inbox and clears that account's digest, leaving only
        // the other one.
        TestMail.settle(app) { model.screen == "messages" && model.currentView.account == work.id && digest(work) == null }
        app.onNodeWithTag("messages-title").assertTextEquals("Test imap")
        assertEquals(1, notifications.size())
        app.onNodeWithTag("messages-back").performClick()
        // Turning notifications off removes every posted digest.
        syncSettings("mail-notifications")
        TestMail.settle(app) { notifications.size() == 0 }
    }

    /**
     * Reads the count column of the provider's first row; !! fails the test if the query answers
     * no cursor.
     */
    private fun badge() = app.activity.contentResolver.query(LauncherBadgeProvider.URI, null, null, null, null)!!
        .use { it.moveToFirst(); it.getInt(it.getColumnIndexOrThrow("count")) }

    /**
     * Counts the change notifications the shadow resolver recorded for the badge URI, so a test
     * can see that a new one was sent.
     */
    private fun badgeNotified() = shadowOf(app.activity.contentResolver).notifiedUris.count { it.uri == LauncherBadgeProvider.URI }

    @Test
    fun launcherBadgeAnswersTheUnreadTotalAndHearsOfEachChange() {
        val email = TestMail.user()
        TestMail.deliver(email, "Unread one", "1")
        TestMail.deliver(email, "Unread two", "2")
        account(email)
        // Two unread messages after the first check.
        assertEquals(2, badge())
        view("account-inbox:$email")
        var notified = badgeNotified()
        app.onNodeWithText("Unread one").performClick()
        // Opening a message marks it read: the count drops to 1 and the provider sends a new
        // change.
        TestMail.settle(app) { badge() == 1 && badgeNotified() > notified }
        app.onNodeWithTag("reader-back").performClick()
        notified = badgeNotified()
        TestMail.deliver(email, "Unread three", "3")
        idle()
        app.onNodeWithTag("sync-folder").performClick()
        // A folder sync that brings a new unread message raises the count back to 2 and notifies
        // again.
        TestMail.settle(app) { badge() == 2 && badgeNotified() > notified }
    }
}
