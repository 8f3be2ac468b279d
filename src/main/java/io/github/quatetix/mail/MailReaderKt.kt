package io.github.quatetix.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button and dialog labels shared by the mail reader screen.
object ComposableSingletonsMailReader {

    /**
     * Each label is created once, when this object initializes, and the same lambda instance is
     * reused on every composition. The RowScope receiver matches the content slot of Material 3
     * buttons.
     */
    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$766261400`: @Composable RowScope.() -> Unit = { Text("Load images") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$-1267132646`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * This one has no receiver, so it fits plain composable slots such as dialog titles rather
     * than button content.
     */
    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$-1414049825`: @Composable () -> Unit = { Text("Load external images?") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$-63715048`: @Composable RowScope.() -> Unit = { Text("Open") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$-762095487`: @Composable RowScope.() -> Unit = { Text("Save") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$1779863807`: @Composable RowScope.() -> Unit = { Text("Done") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$-1850150266`: @Composable () -> Unit = { Text("Message details") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$99183143`: @Composable RowScope.() -> Unit = { Text("Open") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$-1223995803`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$-1677251456`: @Composable () -> Unit = { Text("Open this link?") }

    @field:Suppress("All")
    @get:Suppress("All")
    internal val `lambda$-1549844464`: @Composable RowScope.() -> Unit = { Text("OK") }
}
