/*
 * Checks that a new install launches MainActivity on the mailboxes screen, offering to add an
 * account.
 */
package io.github.quatetix.mail

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    init {
        TestMail.startDevice()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherOpensOnTheMailboxesOfANewInstall() {
        app.onNodeWithText("Aurora Mail").assertIsDisplayed()
        app.onNodeWithText("Add account").assertIsDisplayed()
        // check throws IllegalStateException, which fails the test like an assertion.
        check(app.activity.model.screen == "mailboxes")
    }
}
