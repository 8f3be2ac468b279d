package io.github.quatetix.mail

import androidx.compose.material3.SwipeToDismissBoxState

// Returns the swiped row to its resting position.
private suspend fun SwipeToDismissBoxState.swipeMailRowReset() {
    // Snaps to the settled position without animating.
    reset()
}
