/*
 * Stand-in for the miuix Compose library's OverlayDropdownPopup (top.yukonga.miuix.kmp.popup): a
 * dropdown list in a compose-ui Popup at the end edge of the enclosing layout.
 */
package top.yukonga.miuix.kmp.popup

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.DropdownColors
import top.yukonga.miuix.kmp.basic.DropdownEntry
import top.yukonga.miuix.kmp.basic.DropdownList
import top.yukonga.miuix.kmp.overlay.AnchoredPopup
import top.yukonga.miuix.kmp.overlay.DismissFinishedEffect
import top.yukonga.miuix.kmp.overlay.PopupCard

/**
 * Shows the items of [entry] while [show]. Picking one runs its onSelected and, with
 * [dismissOnSelect], [onDismissRequest]; a tap outside or back also calls [onDismissRequest], and
 * [onDismissFinished] runs once it has closed. With [markSelected] the selected item is ticked.
 */
@Composable
fun OverlayDropdownPopup(
    entry: DropdownEntry,
    show: Boolean,
    onDismissRequest: () -> Unit,
    onDismissFinished: () -> Unit,
    maxHeight: Dp,
    dropdownColors: DropdownColors,
    markSelected: Boolean,
    dismissOnSelect: Boolean,
) {
    DismissFinishedEffect(show, onDismissFinished)
    if (!show) return
    AnchoredPopup(alignEnd = true, onDismissRequest = onDismissRequest) {
        PopupCard(dropdownColors.containerColor, maxHeight, 160.dp) {
            DropdownList(entry, dropdownColors, markSelected) { if (dismissOnSelect) onDismissRequest() }
        }
    }
}
