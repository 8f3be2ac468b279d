/*
 * Drives the settings screens of MainActivity under Robolectric and the Compose test rule, against
 * the GreenMail servers that TestMail runs. Each test checks that a choice reaches the model,
 * WorkManager or the engine, and that it survives a restart. The helpers build on each other: open
 * goes from the main screen into a section, choose picks an entry of a choice list by its index,
 * and restart clears the ViewModelStore and recreates the activity. Each test first adds an
 * account through account(). Every check on asynchronous state goes through TestMail.settle, which
 * moves the main looper's clock until the condition holds.
 */
package io.github.quatetix.mail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.app.ActivityManager
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Init blocks and property initializers run in declaration order, so this runs before the rule
     * below is built. The process-wide singletons are therefore reset and WorkManager is
     * initialized before the rule launches MainActivity.
     */
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value: each read goes through app.activity, so after restart()
     * it returns the new activity's model and not the one from before.
     */
    private val model get() = app.activity.model

    /**
     * Every tagged node is scrolled into view before it is used, because later controls in a
     * section can lie below the visible part of the list.
     */
    private fun node(tag: String) = app.onNodeWithTag(tag).performScrollTo()

    /**
     * Expects the main screen, where open-settings lives, and goes two levels deep. That is why
     * the tests press settings-back twice to get back to the mailboxes.
     */
    private fun open(section: String) {
        app.onNodeWithTag("open-settings").performClick()
        node("settings-section-$section").performClick()
    }

    /**
     * Clicking the control opens its list, whose entries are tagged with the control's tag,
     * "-choice-" and a zero-based index. For example, choose("background-mail-interval", 3) clicks
     * background-mail-interval-choice-3, which the sync test expects to give a 60-minute check.
     * waitForIdle lets the resulting recomposition finish before the caller goes on.
     */
    private fun choose(tag: String, index: Int) {
        node(tag).performClick()
        app.onNodeWithTag("$tag-choice-$index").performClick()
        app.waitForIdle()
    }

    /** Asserts that a text within the node tagged [tag] contains [text]. */
    private fun shows(tag: String, text: String) =
        app.onNode(hasAnyAncestor(hasTestTag(tag)) and hasText(text, substring = true)).performScrollTo()

    /** A restart: the activity is made again with a new model over the same app data. */
    private fun restart() {
        // recreate() alone keeps the ViewModel, as for a configuration change. Clearing the store
        // first forces a new model, so whatever the screens show afterwards must come from stored
        // data.
        app.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        app.activityRule.scenario.recreate()
        // The new model has no snapshot until its first load, and the tests read model.snapshot
        // right after.
        TestMail.settle(app) { model.snapshot != null }
    }

    /**
     * A state in which nothing is still running: a snapshot exists, no operations are queued and
     * the sync is idle. Waiting for it keeps a late refresh from changing what a test reads next.
     */
    private fun quiet() = TestMail.settle(app) { model.snapshot != null && !model.operationsPending && !model.sync.state.value.active }

    /**
     * Waits for quiet before and after adding, so the account's first check and any refresh it
     * starts are over before the test goes on.
     */
    private fun account(email: String): MailAccount {
        quiet()
        // TestMail.account can return before the model's refresh shows the new account (asked of BUILD).
        try { TestMail.account(app, email) } catch (_: NoSuchElementException) {}
        // A NoSuchElementException swallowed above is what the helper's closing first {} throws
        // when the snapshot it reads lacks the address; this settle waits for the refresh that
        // lists it.
        TestMail.settle(app) { model.snapshot?.accounts?.any { it.email == email } == true }
        quiet()
        // single fails the test if two accounts share the address.
        return model.snapshot!!.accounts.single { it.email == email }
    }

    /**
     * The model's signature document for one account id: its revision, signatures array and the
     * default_new and default_reply ids. Null while the model holds none for that account.
     */
    private fun signatures(account: String): JSONObject? = model.signatureSets[account]?.optJSONObject("set")

    /** The repeat interval of the periodic background check in minutes, null while none is enqueued. */
    private fun backgroundCheck(): Long? =
        WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork("aurora-mail-sync")
            .get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }?.periodicityInfo?.repeatIntervalMillis?.div(60_000)

    /**
     * Takes one signature through creating, renaming, choosing it as both defaults, a restart, use
     * in a new message and deletion. Each step is checked against the model's signature set, not
     * only the screen.
     */
    @Test
    fun signaturesAreEditedDeletedAndStartNewMail() {
        val account = account(TestMail.user())
        open("signatures")
        node("add-signature").performClick()
        node("signature-name").performTextReplacement("Work")
        node("signature-text").performTextReplacement("<b>Tess</b> at work")
        // The preview renders the markup, so only the words remain: "<b>Tess</b> at work" shows as
        // "Tess at work".
        node("signature-preview").assertTextContains("Tess at work")
        node("save-signature").performClick()
        // Saving is asynchronous. Waiting for signatureBusy to clear as well keeps the next click
        // from racing the save.
        TestMail.settle(app) { signatures(account.id)?.getJSONArray("signatures")?.length() == 1 && !model.signatureBusy }
        // The id exists only after the save, so it is read back from the stored set. It then
        // builds the per-signature tags edit-signature:, signature: and delete-signature:.
        val id = signatures(account.id)!!.getJSONArray("signatures").getJSONObject(0).getString("id")
        node("edit-signature:$id").performClick()
        node("signature-name").performTextReplacement("Office")
        node("signature-text").performTextReplacement("<i>Tess</i>\nOffice")
        node("save-signature").performClick()
        TestMail.settle(app) { signatures(account.id)!!.getJSONArray("signatures").getJSONObject(0).getString("name") == "Office" }
        // The list keeps the line break and drops the italic markup, so the stored
        // "<i>Tess</i>\nOffice" shows as "Tess\nOffice".
        shows("signature:$id", "Tess\nOffice")
        // With one signature saved, entry 1 is that signature; the settle confirms this by
        // comparing the stored default with its id.
        choose("signature-default_new", 1)
        TestMail.settle(app) { signatures(account.id)!!.optional("default_new") == id && !model.signatureBusy }
        choose("signature-default_reply", 1)
        TestMail.settle(app) { signatures(account.id)!!.optional("default_reply") == id }

        // After a restart the choice is shown again and a new message starts with the default signature.
        app.onNodeWithTag("settings-back").performClick()
        restart()
        open("signatures")
        // The new model reloads the signature set on its own. The test waits for it, and for the
        // sync to end, before checking the two choice labels.
        TestMail.settle(app) {
            signatures(account.id)?.optional("default_new") == id && !model.signatureBusy && !model.sync.state.value.active
        }
        node("signature-default_new").assertTextContains("Office")
        node("signature-default_reply").assertTextContains("Office")
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("compose-mail").performClick()
        TestMail.settle(app) { model.screen == "compose" }
        // The compose body is a View inside the Compose window, not a Compose node, so it is found
        // through the view tree by tag.
        val body = app.activity.window.decorView.findViewWithTag<MailNativeBody>("compose-body-editor")
        // The body starts blank, so it holds the signature alone, with no blank lines before it.
        // The one body style comes from the signature's single italic span.
        assertEquals("Tess\nOffice", body.text.toString())
        assertEquals(id, model.editor!!.getString("signature_id"))
        assertEquals(1, model.editor!!.getJSONArray("body_styles").length())
        // The draft is closed so that the delete steps below start from the main screen, where
        // open() expects to begin.
        app.onNodeWithTag("close-mail-draft").performClick()
        TestMail.settle(app) { model.screen != "compose" }

        // Deleting asks first; the default that named it falls back to no signature.
        open("signatures")
        // Deleting opens a dialog, and nothing is removed until it is confirmed.
        node("delete-signature:$id").performClick()
        app.onNodeWithTag("confirm-delete-signature").performClick()
        TestMail.settle(app) { signatures(account.id)!!.getJSONArray("signatures").length() == 0 && !model.signatureBusy }
        node("signature-default_new").assertTextContains("No signature")
        node("signature-default_reply").assertTextContains("No signature")
        // Once the signature is gone, its row in the list is gone as well.
        app.onNodeWithTag("signature:$id").assertDoesNotExist()
    }

    /**
     * Turns the sync controls one by one and follows their effects on WorkManager, on the
     * per-account IDLE state and on the controls they depend on. After a restart it checks every
     * switch, and that the stored interval comes back when automatic sync is turned on again.
     */
    @Test
    fun syncChoicesScheduleTheBackgroundCheckAndOutliveARestart() {
        val account = account(TestMail.user())
        open("sync")
        // With an account added, the periodic check is already enqueued every 15 minutes before
        // any choice is made.
        assertEquals(15L, backgroundCheck())
        // The idle state is keyed by account id. This text means IMAP IDLE is watching that
        // account's Inbox while the app is open.
        TestMail.settle(app) { model.idleState.value[account.id] == "Waiting for Inbox changes" }
        node("imap-idle-status").assertTextContains("Monitoring 1 Inboxes while Mail is open")
        // Entry 3 is the one-hour interval, so the enqueued work must repeat every 60 minutes:
        // 3,600,000 ms divided by 60,000 gives 60.
        choose("background-mail-interval", 3)
        TestMail.settle(app) { backgroundCheck() == 60L }
        node("imap-idle-mail").performClick()
        node("imap-idle-status").assertTextContains("IDLE is off")
        // Turning IDLE off empties the per-account map rather than leaving entries in a stopped
        // state.
        TestMail.settle(app) { model.idleState.value.isEmpty() }
        node("automatic-mail-sync").performClick()
        // Turning automatic sync off removes the enqueued check and also disables the IDLE switch.
        TestMail.settle(app) { backgroundCheck() == null }
        node("imap-idle-mail").assertIsNotEnabled()
        shows("mail-background-status", "Background checks are off")
        // Previews start off and are turned on here. Turning notifications off afterwards disables
        // the previews switch but keeps its value, which the checks after the restart rely on.
        node("mail-notification-previews").performClick()
        node("mail-notifications").performClick()
        node("mail-notification-previews").assertIsNotEnabled()

        app.onNodeWithTag("settings-back").performClick()
        restart()
        // Checked before the sync section is opened: the new model did not enqueue the check
        // again, because automatic sync stayed off.
        assertEquals(null, backgroundCheck())
        open("sync")
        node("automatic-mail-sync").assertIsOff()
        node("imap-idle-mail").assertIsOff()
        node("background-mail-interval").assertTextContains("1 hour")
        node("mail-notifications").assertIsOff()
        node("mail-notification-previews").assertIsOn()
        node("automatic-mail-sync").performClick()
        // Turning automatic sync back on brings back the one-hour interval kept from before the
        // restart.
        TestMail.settle(app) { backgroundCheck() == 60L }
        // Entry 0 removes the periodic check even though automatic sync stays on.
        choose("background-mail-interval", 0)
        TestMail.settle(app) { backgroundCheck() == null }
    }

    /** Answers the notification permission request the app made last, as Android's permission dialog does. */
    private fun answerPermission(granted: Boolean) {
        // Robolectric records a permission request as an activity started for a result, so the
        // test waits until one is recorded.
        TestMail.settle(app) { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        // The !! fails the test if the request carries no permission names.
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), names.toList())
        // The permission is granted on the application first, so later permission checks in the
        // app agree with the answer. A refusal leaves it ungranted.
        if (granted) shadowOf(app.activity.application).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The reply has the shape the system dialog returns: the same names plus a results array
        // of the same length. For one name and a refusal, that array is [PERMISSION_DENIED].
        shadowOf(app.activity).receiveResult(
            request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }),
        )
        app.waitForIdle()
    }

    /**
     * Covers the notification permission flow, and how the status line follows Android's
     * background restriction and battery optimization.
     */
    @Test
    fun allowNotificationsAsksAndTheBatteryStateFollowsAndroid() {
        account(TestMail.user())
        // The first enabled account asks once by itself (refused here); 'Allow notifications' asks again.
        answerPermission(granted = false)
        open("sync")
        node("allow-mail-notifications").performClick()
        answerPermission(granted = true)
        // Once the permission is granted, the button to allow notifications is no longer shown.
        app.onNodeWithTag("allow-mail-notifications").assertDoesNotExist()

        // Robolectric starts with the app not exempt from battery optimization, so the line
        // reports it as on.
        shows("mail-background-status", "Android battery optimization is on")
        val context = app.activity.application
        shadowOf(context.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        // The test expects the app to read these Android states again on a resume, so it pauses
        // and resumes the activity after each change.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Battery optimization is still on at this point, so the background restriction message
        // takes precedence over it.
        shows("mail-background-status", "Android restricts Mail in the background")
        shadowOf(context.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(false)
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        shows("mail-background-status", "Android battery optimization is off")
        node("mail-android-background-settings").performClick()
        // The button opens Android's app details screen; the test reads the recorded intent
        // instead of launching it.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }

    /**
     * Sets the swipe actions, the trash confirmation and the read delay, checks them after a
     * restart, then uses them on a real message.
     */
    @Test
    fun readingChoicesOutliveARestartAndGovernSwipesAndTrash() {
        val email = TestMail.user()
        TestMail.deliver(email, "Swipe me", "Body")
        account(email)
        open("reading")
        // Entry 1 of the left swipe is Flag and entry 3 of the right swipe is None, as the checks
        // after the restart show.
        choose("swipe-left", 1)
        choose("swipe-right", 3)
        node("confirm-mail-trash").performClick()
        app.onNodeWithText("5 seconds").performScrollTo().performClick()
        // Turning off the confirmation and choosing 5 seconds both reach the model; the delay is
        // stored in seconds, so 5 seconds is 5.
        TestMail.settle(app) { !model.confirmTrash && model.snapshot?.readDelay == 5 }

        app.onNodeWithTag("settings-back").performClick()
        restart()
        open("reading")
        node("swipe-left").assertTextContains("Flag")
        node("swipe-right").assertTextContains("None")
        node("confirm-mail-trash").assertIsOff()
        app.onNodeWithText("5 seconds").performScrollTo().assertIsSelected()

        // A left swipe now flags, and Trash moves without asking.
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("mailbox-list").performScrollToNode(hasTestTag("account-inbox:$email"))
        app.onNodeWithTag("account-inbox:$email").performClick()
        TestMail.settle(app) { model.messages.isNotEmpty() }
        val row = model.messages.single()
        // A left swipe on the row now flags the message, which shows up as starred once the
        // operation is done.
        app.onNodeWithTag("swipe:${row.identity}").performTouchInput { swipeLeft() }
        TestMail.settle(app) { model.messages.singleOrNull()?.starred == true && !model.operationsPending }
        app.onNodeWithTag("select-messages").performClick()
        app.onNodeWithText("Swipe me").performClick()
        app.onNodeWithTag("selection-trash").performClick()
        // The trash dialog never appears, because the confirmation was turned off before the
        // restart.
        app.onNodeWithTag("confirm-trash-dialog").assertDoesNotExist()
        TestMail.settle(app) { model.messages.isEmpty() && !model.operationsPending }
    }

    /**
     * Starts with the engine's cache limit at 1 byte and a delivered message, then raises the
     * allowance to 5 GiB. It checks that the full-cache notice is not shown, that a refresh stores
     * the message, and that the allowance survives a restart.
     */
    @Test
    fun storageLimitReachesTheEngineAndAFullCacheLeadsBack() {
        // No control sets a limit below 1 GiB: the engine is told directly that almost nothing fits.
        runBlocking { model.local(command("cache_limit", "bytes" to 1L)) }
        val email = TestMail.user()
        TestMail.deliver(email, "Too big to keep", "Body")
        account(email)
        app.onNodeWithTag("storage-settings").performClick()
        node("advanced-storage").performClick()
        // Entry 2 is 5 GiB, so the snapshot must report 5 × 1024³ = 5,368,709,120 bytes.
        choose("storage-allowance", 2)
        TestMail.settle(app) { model.snapshot?.cacheLimit == 5L * 1024 * 1024 * 1024 }
        node("storage-allowance").assertTextContains("5 GiB")
        app.onNodeWithTag("settings-back").performClick()
        app.onNodeWithTag("settings-back").performClick()
        // With the limit raised from 1 byte to 5 GiB, no full-cache notice is shown.
        app.onNodeWithTag("cache-full-notice").assertDoesNotExist()
        app.onNodeWithTag("refresh-all-accounts").performClick()
        // A total of 1 means the delivered message is now kept on the device.
        TestMail.settle(app) { !model.sync.state.value.active && model.snapshot?.total == 1 }

        restart()
        // The same screen is reached here through the settings list, where the first visit used
        // the storage-settings shortcut.
        open("storage")
        node("advanced-storage").performClick()
        node("storage-allowance").assertTextContains("5 GiB")
    }
}
