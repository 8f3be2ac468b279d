package io.github.quatetix.mail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

// Drops the saved trash anchor as soon as the user scrolls the list vertically.
@JvmInline
internal value class TrashScrollObserver(
    private val trashAnchor: MutableState<Triple<String, List<String>, Int?>?>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only user input with vertical movement clears the anchor; other scroll sources keep it.
        if (source == NestedScrollSource.UserInput && available.y != 0f) {
            trashAnchor.value = null
        }
        // Consumes nothing, so the list still receives the whole scroll.
        return Offset.Zero
    }
}
