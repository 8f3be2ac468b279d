/*
 * Drives MainActivity under Robolectric through the Compose test rule to check swipe, reader,
 * selection and offline POP actions against mail delivered to a test server through TestMail. Each
 * test builds a user with mailbox, adds the account and opens its Inbox through inbox. It then
 * acts on test-tagged nodes and checks both the activity's model and the server's own folders,
 * read back through serverMessages and onServer. Between steps, TestMail.settle is handed a
 * condition on the model or server, and idle or tapWhenEnabled hold the next gesture until no
 * sync, pending operation or load is active.
 */
package io.github.quatetix.mail

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import jakarta.mail.Flags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so
     * TestMail.startDevice runs before the activity rule below is created.
     */
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each read goes to the current activity's model.
     */
    private val model get() = app.activity.model

    /** A user whose server has [folders] besides the Inbox, with [subjects] delivered (oldest first). */
    private fun mailbox(vararg subjects: String, folders: List<String> = emptyList()): String {
        // Folders are created first, then each subject is delivered in argument order with a body
        // built from it, e.g. "Keep me" gets "Body of Keep me".
        val email = TestMail.user()
        val user = TestMail.servers.userManager.getUser(email)
        folders.forEach { TestMail.servers.managers.imapHostManager.createMailbox(user, it) }
        subjects.forEach { TestMail.deliver(email, it, "Body of $it") }
        return email
    }

    /**
     * protocol defaults to "imap"; the POP test passes "pop3".
     */
    private fun inbox(email: String, protocol: String = "imap") {
        TestMail.account(app, email, protocol)
        openInbox(email)
    }

    private fun openInbox(email: String) {
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        // Needs a snapshot, no loading and at least one listed message, so a mailbox with no mail
        // would never meet this condition.
        TestMail.settle(app) { model.snapshot != null && !model.loading && model.messages.isNotEmpty() }
    }

    /**
     * first throws when no row has that subject, so a missing message fails the test right here.
     */
    private fun row(subject: String) = model.messages.first { it.subject == subject }

    /**
     * Reads the server's copy of a folder directly, not through the app; the default folder is the
     * server's INBOX.
     */
    private fun serverMessages(email: String, folder: String = "INBOX") =
        TestMail.servers.managers.imapHostManager.getFolder(TestMail.servers.userManager.getUser(email), folder).messages

    /**
     * Gives null when the folder holds no message with that subject; tests use null to prove a
     * message left a folder.
     */
    private fun onServer(email: String, subject: String, folder: String = "INBOX") =
        serverMessages(email, folder).firstOrNull { it.mimeMessage.subject == subject }

    private fun idle() = TestMail.settle(app) { !model.sync.state.value.active && !model.operationsPending && !model.loading }

    private fun swipe(subject: String, left: Boolean) {
        // Swipe targets are tagged by the row's identity, so the row is looked up in the model
        // before scrolling to it.
        val tag = "swipe:${row(subject).identity}"
        app.onNodeWithTag("message-list").performScrollToNode(hasTestTag(tag))
        app.onNodeWithTag(tag).performTouchInput { if (left) swipeLeft() else swipeRight() }
    }

    /**
     * Scrolls the move-folder sheet to the tagged row and returns that node, so callers can click
     * it, assert on it, or just bring it into view.
     */
    private fun sheetRow(tag: String) =
        app.onNodeWithTag("move-folder-list").performScrollToNode(hasTestTag(tag)).let { app.onNodeWithTag(tag) }

    /** From [email]'s Inbox to Settings → Reading & gestures, [change] there, and back to the Inbox. */
    private fun reading(email: String, change: () -> Unit) {
        app.onNodeWithTag("messages-back").performClick()
        app.onNodeWithTag("open-settings").performClick()
        app.onNodeWithTag("settings-section-reading").performScrollTo().performClick()
        change()
        while (model.screen == "accounts") app.onNodeWithTag("settings-back").performClick()
        openInbox(email)
    }

    @Test
    fun swipeFlagsShowingThePendingActionThenUnflags() {
        val email = mailbox("Keep me")
        inbox(email)
        val id = row("Keep me").identity
        swipe("Keep me", left = false)
        app.onNodeWithTag("swipe-pending:$id").assertIsDisplayed()
        TestMail.settle(app) { row("Keep me").starred }
        assertTrue(onServer(email, "Keep me")!!.isSet(Flags.Flag.FLAGGED))
        assertEquals(0, app.onAllNodesWithTag("swipe-pending:$id").fetchSemanticsNodes().size)
        swipe("Keep me", left = false)
        TestMail.settle(app) { !row("Keep me").starred }
        assertFalse(onServer(email, "Keep me")!!.isSet(Flags.Flag.FLAGGED))
    }

    @Test
    fun swipeMoveUsesTheFolderSheetAndLearnsASuggestion() {
        // Projects.Alpha sits under Projects in the sheet, which is what the expand and search
        // steps below rely on.
        val email = mailbox("Alpha report", "Alpha notes", "Other", folders = listOf("Projects", "Projects.Alpha", "Archive"))
        inbox(email)
        reading(email) {
            // Choice 2 for the left swipe is MOVE, as the next assertion confirms.
            app.onNodeWithTag("swipe-left").performScrollTo().performClick()
            app.onNodeWithTag("swipe-left-choice-2").performClick()
        }
        assertEquals(SwipeAction.MOVE, model.swipeLeft)
        swipe("Alpha report", left = true)
        app.onNodeWithTag("move-mail-sheet").assertIsDisplayed()
        // Child folders start collapsed: Projects.Alpha has no node until Projects is expanded.
        assertEquals(0, app.onAllNodesWithTag("move-folder:Projects.Alpha").fetchSemanticsNodes().size)
        sheetRow("expand-move-folder:Projects").performClick()
        sheetRow("move-folder:Projects.Alpha").assertIsDisplayed()
        // Typing "alp" filters the sheet, hiding Archive while Projects.Alpha stays.
        app.onNodeWithTag("move-folder-search").performTextInput("alp")
        assertEquals(0, app.onAllNodesWithTag("move-folder:Archive").fetchSemanticsNodes().size)
        sheetRow("move-folder:Projects.Alpha").performClick()
        app.onNodeWithTag("confirm-move-mail").performClick()
        // Done once the row leaves the list and the server holds the mail in Projects.Alpha; it
        // must then be gone from INBOX.
        TestMail.settle(app) { model.messages.none { it.subject == "Alpha report" } && onServer(email, "Alpha report", "Projects.Alpha") != null }
        assertEquals(null, onServer(email, "Alpha report"))

        // Second move: the suggested-folder button becomes enabled once actions are allowed, and
        // it sends Alpha notes to the same Projects.Alpha, leaving only Other in the list.
        idle()
        swipe("Alpha notes", left = true)
        TestMail.settle(app) { app.onAllNodes(hasTestTag("move-to-suggested-folder") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag("move-to-suggested-folder").performClick()
        TestMail.settle(app) { onServer(email, "Alpha notes", "Projects.Alpha") != null }
        TestMail.settle(app) { model.messages.map { it.subject } == listOf("Other") }
    }

    /** Taps the control once no check, IDLE refresh or action runs (the app refuses actions meanwhile). */
    private fun tapWhenEnabled(matcher: SemanticsMatcher) {
        // The matcher must also match an enabled node, so a disabled control keeps the wait going.
        TestMail.settle(app) {
            !model.sync.state.value.active && !model.operationsPending &&
                app.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        app.onNode(matcher).performClick()
    }

    private fun open(row: MailRow) {
        app.onNodeWithTag("message-list").performScrollToNode(hasTestTag("message:${row.identity}"))
        app.onNodeWithTag("message:${row.identity}").performClick()
        // The message counts as open once the reader's JSON key equals the row's key, compared as
        // strings.
        TestMail.settle(app) { model.reader?.getJSONObject("key")?.toString() == row.key.toString() }
    }

    private fun readerShows(row: MailRow) = TestMail.settle(app) {
        // Also requires the reader screen, so it checks which message the reader moved on to after
        // a move or trash.
        model.screen == "reader" && model.reader?.getJSONObject("key")?.toString() == row.key.toString()
    }

    @Test
    fun readerMovesAndTrashesThenOpensTheNextMessage() {
        val email = mailbox("One", "Two", "Three", folders = listOf("Archive", "Trash"))
        inbox(email)
        // Destructured in model order; the reader is expected to go from first to second after the
        // move, and from second to third after the trash.
        val (first, second, third) = model.messages
        open(first)
        tapWhenEnabled(hasContentDescription("Move message"))
        // Only scrolls Archive into view in the sheet, so the following tapWhenEnabled can find
        // its node.
        sheetRow("move-folder:Archive")
        tapWhenEnabled(hasTestTag("move-folder:Archive"))
        tapWhenEnabled(hasTestTag("confirm-move-mail"))
        readerShows(second)
        TestMail.settle(app) { onServer(email, first.subject, "Archive") != null }
        idle()
        tapWhenEnabled(hasTestTag("reader-trash-mail"))
        // With confirmation on, trash first shows the dialog, and only its confirm button moves
        // the message.
        app.onNodeWithTag("confirm-trash-dialog").assertIsDisplayed()
        tapWhenEnabled(hasTestTag("confirm-move-to-trash"))
        readerShows(third)
        TestMail.settle(app) { onServer(email, second.subject, "Trash") != null }
        // After both actions, only the third message is left in the server's INBOX.
        assertEquals(listOf(third.subject), serverMessages(email).map { it.mimeMessage.subject })
        TestMail.settle(app) { model.messages.map { it.identity } == listOf(third.identity) }
    }

    /** Where the bottom of [row] shows in the message list. */
    private fun offsetInList(row: MailRow) = app.onNodeWithTag("message:${row.identity}").fetchSemanticsNode().boundsInRoot.bottom -
        app.onNodeWithTag("message-list").fetchSemanticsNode().boundsInRoot.top

    @Test
    fun swipeTrashAsksFirstCancelPutsTheRowBackAndWithoutConfirmationMovesAtOnce() {
        // Twelve mails: "%02d" turns index 3 into "Mail 03", so they run from Mail 00 to Mail 11.
        val email = mailbox(*Array(12) { "Mail %02d".format(it) }, folders = listOf("Trash"))
        inbox(email)
        val asked = row("Mail 03")
        idle()
        swipe(asked.subject, left = true)
        app.onNodeWithTag("confirm-trash-dialog").assertIsDisplayed()
        // While the dialog is open, the swiped row is held in swipedTrashRows; cancelling empties
        // it, removes the reveal and leaves the mail on the server.
        assertEquals(setOf(asked.identity), model.swipedTrashRows)
        app.onNodeWithTag("cancel-move-to-trash").performClick()
        TestMail.settle(app) { app.onAllNodesWithTag("swipe-reveal:${asked.identity}").fetchSemanticsNodes().isEmpty() }
        assertTrue(model.swipedTrashRows.isEmpty())
        assertTrue(onServer(email, asked.subject) != null)

        // Turns trash confirmation off, which confirmTrash being false then proves.
        reading(email) { app.onNodeWithTag("confirm-mail-trash").performScrollTo().performClick() }
        assertFalse(model.confirmTrash)
        // Indices 3 and 4 are neighbouring rows; the row above the removed one must keep its
        // on-screen position.
        val above = model.messages[3]
        val gone = model.messages[4]
        app.onNodeWithTag("message-list").performScrollToNode(hasTestTag("message:${gone.identity}"))
        val top = offsetInList(above)
        idle()
        swipe(gone.subject, left = true)
        // With confirmation off, no dialog appears and the move starts straight away.
        assertEquals(0, app.onAllNodesWithTag("confirm-trash-dialog").fetchSemanticsNodes().size)
        TestMail.settle(app) { model.messages.none { it.identity == gone.identity } && onServer(email, gone.subject, "Trash") != null }
        idle()
        // An equal offset proves that removing the row below did not shift the row above.
        assertEquals(top, offsetInList(above))
    }

    @Test
    fun selectionActsOnEverySelectedRow() {
        val email = mailbox("A", "B", "C", folders = listOf("Trash"))
        inbox(email)
        idle()
        // The long press enters selection mode with A selected, and tapping B's selection control
        // adds B.
        app.onNodeWithTag("message:${row("A").identity}").performTouchInput { longClick() }
        assertTrue(model.selecting)
        app.onNodeWithTag("selection:${row("B").identity}").performClick()
        tapWhenEnabled(hasTestTag("selection-read"))
        TestMail.settle(app) { listOf("A", "B").none { row(it).unread } }
        // The server's SEEN flags follow the selection: A and B are set, C is not, and C stays
        // unread locally.
        assertEquals(listOf(true, true, false), listOf("A", "B", "C").map { onServer(email, it)!!.isSet(Flags.Flag.SEEN) })
        assertTrue(row("C").unread)

        // select-loaded-messages selects every listed row, checked against model.selected.
        app.onNodeWithTag("select-messages").performClick()
        app.onNodeWithTag("select-loaded-messages").performClick()
        assertEquals(model.messages.map { it.identity }.toSet(), model.selected)
        tapWhenEnabled(hasTestTag("selection-unread"))
        TestMail.settle(app) { listOf("A", "B").all { row(it).unread } }
        // Marking everything unread clears SEEN on every server copy.
        assertTrue(listOf("A", "B", "C").none { onServer(email, it)!!.isSet(Flags.Flag.SEEN) })

        app.onNodeWithTag("select-messages").performClick()
        app.onNodeWithTag("select-loaded-messages").performClick()
        tapWhenEnabled(hasTestTag("selection-trash"))
        tapWhenEnabled(hasTestTag("confirm-move-to-trash"))
        // Trashing all three rows ends with three messages in the server's Trash and an empty
        // list.
        TestMail.settle(app) { serverMessages(email, "Trash").size == 3 && model.messages.isEmpty() }
    }

    @Test
    fun popFlagsReadAndTrashChangeOnlyTheLocalCopyOffline() {
        val email = mailbox("Pop one", "Pop two")
        inbox(email, "pop3")
        // The account is POP3 and the device is taken offline before any action.
        TestMail.online(false)
        idle()
        swipe("Pop one", left = false)
        TestMail.settle(app) { row("Pop one").starred }
        app.onNodeWithTag("message:${row("Pop two").identity}").performTouchInput { longClick() }
        tapWhenEnabled(hasTestTag("selection-read"))
        TestMail.settle(app) { !row("Pop two").unread }
        swipe("Pop two", left = true)
        tapWhenEnabled(hasTestTag("confirm-move-to-trash"))
        TestMail.settle(app) { model.messages.map { it.subject } == listOf("Pop one") }
        // No error shows, and the server still has both messages with none flagged, so the flag,
        // read and trash changes touched only the local copy.
        assertEquals(null, model.error)
        val server = serverMessages(email)
        assertEquals(2, server.size)
        assertTrue(server.none { it.isSet(Flags.Flag.FLAGGED) })
    }
}
