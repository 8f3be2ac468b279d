package io.github.quatetix.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each member holds one shared lambda that captures nothing, so every place that uses it reuses
 * this instance instead of building a new one on each composition.
 */
internal object ComposableSingletonsMailUi {
  internal val retryButton: @Composable RowScope.() -> Unit = {
    Text(text = "Retry")
  }

  internal val returnToDraftsButton: @Composable RowScope.() -> Unit = {
    Text(text = "Return to Drafts")
  }

  internal val viewOutboxButton: @Composable RowScope.() -> Unit = {
    Text(text = "View")
  }

  internal val sendQueuedButton: @Composable RowScope.() -> Unit = {
    Text(text = "Send queued")
  }

  internal val settingsButton: @Composable RowScope.() -> Unit = {
    Text(text = "Settings")
  }

  internal val selectLoadedButton: @Composable RowScope.() -> Unit = {
    Text(text = "Select loaded messages")
  }

  internal val syncFolderButton: @Composable RowScope.() -> Unit = {
    Text(text = "Sync this folder")
  }

  internal val refreshAllButton: @Composable RowScope.() -> Unit = {
    Text(text = "Refresh all accounts")
  }

  internal val selectionTrashButton: @Composable RowScope.() -> Unit = {
    Text(text = "Trash")
  }

  internal val selectionReadButton: @Composable RowScope.() -> Unit = {
    Text(text = "Read")
  }

  internal val storageSettingsButton: @Composable RowScope.() -> Unit = {
    Text(text = "Storage settings")
  }

  /**
   * This entry has no RowScope receiver, so it fits only slots typed as a plain composable, not
   * the row-scoped slots the entries above fill.
   */
  internal val allMailLabel: @Composable () -> Unit = {
    Text(text = "All mail")
  }

  internal val onServerLabel: @Composable () -> Unit = {
    Text(text = "On server")
  }

  internal val onDeviceLabel: @Composable () -> Unit = {
    Text(text = "On device")
  }

  internal val addAccountButton: @Composable RowScope.() -> Unit = {
    Text(text = "Add account")
  }

  internal val appTitle: @Composable () -> Unit = {
    Text(text = "Aurora Mail")
  }

  internal val okButton: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
  }

  internal val cancelTrashButton: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val confirmTrashButton: @Composable RowScope.() -> Unit = {
    Text(text = "Move to Trash")
  }

  /**
   * This second Cancel label differs from the earlier one only by its 11.sp size. The two entries
   * are not interchangeable.
   */
  internal val cancelOperationButton: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel", fontSize = 11.sp)
  }
}
