package io.github.quatetix.mail

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.runtime.MutableState

// Returns the swiped row to its resting position.
private suspend fun SwipeToDismissBoxState.swipeMailRowReset() {
    // Snaps to the settled position without animating.
    reset()
}

/**
 * Suspends until the swipe settles back at rest, and the finishing flag stays true meanwhile.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun swipeMailRowReset(
    state: SwipeToDismissBoxState,
    finishing: MutableState<Boolean>,
) {
    // Clear the finishing flag once the reset is over, also when it fails or is cancelled.
    try {
        state.reset()
    } finally {
        finishing.value = false
    }
}
