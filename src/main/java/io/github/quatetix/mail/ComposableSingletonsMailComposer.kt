/*
 * Keeps fixed Compose content for a mail composer's labels, buttons and save-draft prompt, each
 * built once as a property and passed to any slot that takes content of the same receiver type.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsMailComposer {

	/**
	 * Draws the MailIcon named "send" at 20 dp, then an 8 dp gap, then the label. The RowScope
	 * receiver means it only fits row-scoped slots.
	 */
	internal val sendButtonContent: @Composable RowScope.() -> Unit = {
		MailIcon(
			"send",
			Modifier.size(20.dp)
		)
		Spacer(modifier = Modifier.width(8.dp))
		Text("Send")
	}

	internal val fromLabel: @Composable () -> Unit = {
		Text("From")
	}

	internal val subjectLabel: @Composable () -> Unit = {
		Text("Subject")
	}

	internal val removePictureButton: @Composable RowScope.() -> Unit = {
		Text("Remove")
	}

	internal val removeAttachmentButton: @Composable RowScope.() -> Unit = {
		Text("Remove")
	}

	internal val saveDraftButton: @Composable RowScope.() -> Unit = {
		Text("Save draft")
	}

	internal val keepEditingButton: @Composable RowScope.() -> Unit = {
		Text("Keep editing")
	}

	internal val saveDraftTitle: @Composable () -> Unit = {
		Text("Save this draft?")
	}

	internal val saveDraftMessage: @Composable () -> Unit = {
		Text("Save it for later or delete it.")
	}

	internal val okButton: @Composable RowScope.() -> Unit = {
		Text("OK")
	}

	/**
	 * Sets text to 12 sp, unlike the other entries, which set no size and take it from the
	 * surrounding text style.
	 */
	internal val contactsLabel: @Composable RowScope.() -> Unit = {
		Text("Contacts", fontSize = 12.sp)
	}
}
