/*
 * Holds two empty composable lambdas that serve as action slots for top app bars, so those bars
 * draw no action buttons.
 */
package io.github.evrito.hyperhand

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsHyperScaffoldKt {
    // Small top app bar without actions
    internal val smallTopAppBarActions: @Composable RowScope.() -> Unit = {
    }

    // Top app bar without actions
    internal val topAppBarActions: @Composable RowScope.() -> Unit = {
    }
}
