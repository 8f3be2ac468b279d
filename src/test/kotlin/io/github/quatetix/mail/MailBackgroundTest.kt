/*
 * Checks the mail work that happens while the activity is off screen: IDLE push into an open
 * inbox, the periodic sync worker and the outbox delivery worker. Tests move the activity to
 * CREATED with leave(), then either advance the main looper in waitInBackground until a condition
 * holds, or run the unique work once with runWork. runWork builds WorkerParameters from the stored
 * work spec and creates the worker through the configured factory. accountsDue first rewrites
 * last_sync in the app's SQLite file so the engine treats every account as due. Outcomes are read
 * from the model, the shared preferences and, after resuming the activity, the settings screen.
 */
package io.github.quatetix.mail

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.work.WorkInfo
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.sql.DriverManager
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailBackgroundTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the device is
     * started before the rule below creates the activity.
     */
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value, so each read goes through the activity the rule currently
     * holds.
     */
    private val model get() = app.activity.model

    private fun account(email: String) = TestMail.account(app, email)

    private fun openInbox(email: String) {
        // The inbox row may lie outside the visible part of the list; scrolling to it first lets
        // performClick find the node.
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        // Waits for the list to be loaded, so later steps see the inbox's messages and not the
        // mailboxes screen.
        TestMail.settle(app) { !model.loading && model.screen == "messages" }
    }

    private fun syncSettings() {
        // Leaves the UI on the sync section; callers press settings-back twice to return to the
        // mailboxes.
        app.onNodeWithTag("open-settings").performClick()
        app.onNodeWithTag("settings-section-sync").performClick()
    }

    /** The app leaves the screen, as when the user switches to another app. */
    private fun leave() = app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

    /** Waits, with the device clock running [step] at a time, while the app is off screen. */
    private fun waitInBackground(step: Duration = Duration.ofMillis(100), condition: () -> Boolean) {
        // The deadline uses wall-clock time, so the test ends after a minute even if the looper's
        // clock is far ahead; check then throws IllegalStateException with the message below.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in the background" }
            // The short real sleep gives the app's other threads time to run, and idleFor then
            // moves the device clock by step and runs main-looper tasks that have become due. With
            // the default step, each round is about 20 ms of real time and 100 ms of device time.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(step)
        }
    }

    /**
     * Runs the app's enqueued unique work [name] once, as WorkManager's processor would: the worker class of its
     * stored work spec, made by the configured worker factory. (Its scheduled time is a quarter of an hour of the
     * computer's clock away, which WorkManager reads, and androidx.work's test driver is not among the dependencies.)
     */
    private fun runWork(name: String): ListenableWorker.Result {
        // The implementation class is needed for the work database, processor and task executor
        // used below.
        val manager = WorkManager.getInstance(app.activity) as WorkManagerImpl
        // single() throws unless exactly one work item is enqueued under the name.
        val info = manager.getWorkInfosForUniqueWork(name).get().single()
        // The DAO read is done on a pool thread and joined, keeping the database query off the
        // test's main thread; !! fails the test if the spec row is absent.
        val spec = CompletableFuture.supplyAsync { manager.workDatabase.workSpecDao().getWorkSpec(info.id.toString())!! }.get()
        val configuration = manager.configuration
        // Built as for a first attempt: run attempt count 0, with the spec's own input and
        // generation.
        val parameters = WorkerParameters(
            info.id, spec.input, info.tags, WorkerParameters.RuntimeExtras(), 0, spec.generation, configuration.executor,
            configuration.workerCoroutineContext, manager.workTaskExecutor, configuration.workerFactory,
            WorkProgressUpdater(manager.workDatabase, manager.workTaskExecutor),
            WorkForegroundUpdater(manager.workDatabase, manager.processor, manager.workTaskExecutor),
        )
        // startWork answers a future; the looper is run until it is done, since the worker may
        // post to the main thread, and only then is get() called so it cannot block that thread.
        return configuration.workerFactory
            .createWorkerWithDefaultFallback(app.activity.applicationContext, spec.workerClassName, parameters)!!
            .startWork().also { run -> waitInBackground { run.isDone } }.get()
    }

    /** The accounts' 5-minute check interval has passed: the engine reads the computer's clock, so their last check moves back. */
    private fun accountsDue() = DriverManager.getConnection("jdbc:sqlite:${model.sync.repository.path}").use {
        // 900000 ms is 15 minutes; an account last checked at time T now reads as checked at T
        // minus 15 minutes, well past its interval.
        it.createStatement().executeUpdate("UPDATE accounts SET last_sync = last_sync - 900000")
    }

    @Test
    fun liveUpdatesShowNewInboxMailWithoutACheck() {
        val email = TestMail.user()
        account(email)
        syncSettings()
        // The status text is only asserted once the model reports an IDLE state.
        TestMail.settle(app) { model.idleState.value.isNotEmpty() }
        app.onNodeWithTag("imap-idle-status").performScrollTo().assertTextEquals("Monitoring 1 Inboxes while Mail is open")
        // Two backs: out of the sync section, then out of settings.
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()
        openInbox(email)
        // Delivered only after the inbox is open, so the message cannot come from the check run
        // when the account was added.
        TestMail.deliver(email, "Arrived live", "Pushed")
        // Well inside the account's 5-minute check interval, so only the IDLE listener can bring it.
        TestMail.settle(app, 20_000) { model.messages.any { it.subject == "Arrived live" } }
        app.onNodeWithText("Arrived live").assertIsDisplayed()
    }

    @Test
    fun syncWorkerChecksMailOnItsScheduleAndRecordsTheOutcome() {
        val email = TestMail.user()
        account(email)
        // Delivered before the account is due, so the worker's check has something to download.
        TestMail.deliver(email, "Found in the background", "Scheduled")
        leave()
        accountsDue()
        // The worker is run directly and must answer success; the preference below is what the
        // settings screen reads back.
        assertEquals(ListenableWorker.Result.success(), runWork("aurora-mail-sync"))
        assertEquals("checked", model.sync.preferences.getString("background-outcome", null))
        // Brought back to RESUMED before driving the UI again.
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        syncSettings()
        // Matched by substring, since the label is followed by further text in the same node.
        app.onNodeWithText("Last background check:", substring = true)
            .assert(hasAnyAncestor(hasTestTag("mail-background-status")))
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()
        openInbox(email)
        // No check ran after the worker, so this row was stored by the background check.
        app.onNodeWithText("Found in the background").assertIsDisplayed()
    }

    @Test
    fun outboxWorkerDeliversMailQueuedOffline() {
        val email = TestMail.user()
        val to = TestMail.user()
        account(email)
        // With the network off, sending can only queue the message in the outbox.
        TestMail.online(false)
        app.onNodeWithTag("compose-mail").performClick()
        TestMail.settle(app) { model.screen == "compose" }
        app.onNodeWithTag("compose-to").performTextInput(to)
        app.onNodeWithTag("compose-subject").performTextInput("Sent by the worker")
        // Waits until the typed address has reached the editor state, so Send uses it.
        TestMail.settle(app) { model.editor?.optString("to") == to }
        app.onNodeWithTag("send-mail").performClick()
        // The status line confirms the message is waiting in the outbox and was not sent.
        TestMail.settle(app) { model.sync.state.value.text == "Waiting for connection · Outbox" }
        leave()
        // Back online with the activity off screen; nothing calls runWork here, so the delivery
        // must be started by the app's own scheduled work.
        TestMail.online(true)
        val inbox = TestMail.servers.managers.imapHostManager.getInbox(TestMail.servers.userManager.getUser(to))
        // A one-second step moves the device clock quickly through any time-based waits while the
        // recipient's server inbox is polled.
        waitInBackground(Duration.ofSeconds(1)) { inbox.messages.isNotEmpty() }
        assertEquals("Sent by the worker", inbox.messages.single().mimeMessage.subject)
        // Delivery alone is not enough: the unique delivery work must also have ended as
        // SUCCEEDED.
        waitInBackground {
            WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork("aurora-mail-delivery").get()
                .single().state == WorkInfo.State.SUCCEEDED
        }
    }

    @Test
    fun syncWorkerRecordsARefusedLoginForAttention() {
        val email = TestMail.user()
        account(email)
        leave()
        // Changing the password on the server makes the app's stored login fail on the next check.
        TestMail.servers.userManager.getUser(email).password = "changed elsewhere"
        accountsDue()
        // A refused login makes the worker answer failure rather than success.
        assertEquals(ListenableWorker.Result.failure(), runWork("aurora-mail-sync"))
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        syncSettings()
        app.onNodeWithText("Background check needs attention", substring = true)
            .assert(hasAnyAncestor(hasTestTag("mail-background-status")))
    }
}
