// Stands in for the maker's shared settings library, which can't be had: the plain text action used on settings pages
// and sheets.
package io.github.quatetix.shared.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AuroraTextAction(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick, modifier, content = content)
}
