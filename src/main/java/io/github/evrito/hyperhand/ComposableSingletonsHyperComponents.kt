/*
 * Holds one shared empty composable lambda, passed as trailing row content that draws nothing.
 */
package io.github.evrito.hyperhand

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsHyperComponentsKt {
    // Arrow preference without trailing content
    internal val emptyArrowEnd: @Composable RowScope.() -> Unit = {
    }
}
