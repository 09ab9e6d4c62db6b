/*
 * Handles keyboard activation of one tab: on key-up of Enter, NumPadEnter or Spacebar it passes
 * this tab's index, the drag animation, the current index and the click callback to activateTab.
 */
package io.github.evrito.liquidglass

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Key handler that activates the tab at [index] on Enter, NumPadEnter or Spacebar key-up. */
internal class TabKeyHandler(
    private val index: Int,
    private val dampedDrag: DampedDragAnimation,
    private val currentIndex: MutableIntState,
    private val onItemClickUpdated: State<(Int) -> Unit>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        when (event.key) {
            Key.Enter, Key.NumPadEnter, Key.Spacebar -> {
                // Only key-up activates, so repeated key-down events from a held key trigger
                // nothing.
                if (event.type == KeyEventType.KeyUp) {
                    activateTab(dampedDrag, currentIndex, onItemClickUpdated, index)
                }
                // Both key-down and key-up of these keys report handled; any other key returns
                // false.
                true
            }
            else -> false
        }
}
