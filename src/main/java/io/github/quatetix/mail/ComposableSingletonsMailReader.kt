package io.github.quatetix.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label lambdas for the mail reader's buttons and dialogs.
object ComposableSingletonsMailReader {

    /**
     * Each label is created once, when this object initializes, and the same lambda instance is
     * reused on every composition. The RowScope receiver matches the content slot of Material 3
     * buttons.
     */
    internal val loadImagesButton: @Composable RowScope.() -> Unit = { Text("Load images") }

    internal val cancelLoadImagesButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * This one has no receiver, so it fits plain composable slots such as dialog titles rather
     * than button content.
     */
    internal val loadImagesTitle: @Composable () -> Unit = { Text("Load external images?") }

    internal val openAttachmentButton: @Composable RowScope.() -> Unit = { Text("Open") }

    internal val saveAttachmentButton: @Composable RowScope.() -> Unit = { Text("Save") }

    internal val detailsDoneButton: @Composable RowScope.() -> Unit = { Text("Done") }

    internal val detailsTitle: @Composable () -> Unit = { Text("Message details") }

    internal val openLinkButton: @Composable RowScope.() -> Unit = { Text("Open") }

    internal val cancelLinkButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val openLinkTitle: @Composable () -> Unit = { Text("Open this link?") }

    internal val errorOkButton: @Composable RowScope.() -> Unit = { Text("OK") }
}
