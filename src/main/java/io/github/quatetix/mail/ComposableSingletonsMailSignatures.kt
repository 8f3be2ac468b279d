/*
 * Holds fixed Compose content for button labels and short texts as top-level values, so each
 * lambda is created once and the same instance is passed on each use; the RowScope receiver
 * matches the content slot of Material 3 buttons.
 */
package io.github.quatetix.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val editButtonContent: @Composable RowScope.() -> Unit = {
    Text("Edit")
}

/**
 * Unlike deleteButtonContent, this reads the error color from the enclosing MaterialTheme when
 * composed.
 */
internal val deleteErrorButtonContent: @Composable RowScope.() -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

internal val addSignatureButtonContent: @Composable RowScope.() -> Unit = {
    Text("Add signature")
}

internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text("Delete")
}

internal val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Has no RowScope receiver, so it fits plain composable slots rather than button content.
 */
internal val draftsKeepSignatureText: @Composable () -> Unit = {
    Text("Existing drafts keep their current signature text.")
}

internal val saveActionContent: @Composable RowScope.() -> Unit = {
    Text("Save")
}

internal val nameLabel: @Composable () -> Unit = {
    Text("Name")
}

internal val cancelEditButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
