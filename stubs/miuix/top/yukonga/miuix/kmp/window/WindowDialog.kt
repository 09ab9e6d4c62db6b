/*
 * Stand-in for the miuix Compose library's WindowDialog (top.yukonga.miuix.kmp.window): a dialog
 * in its own window over compose-ui's Dialog.
 */
package top.yukonga.miuix.kmp.window

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.overlay.DialogWindow
import top.yukonga.miuix.kmp.overlay.DismissFinishedEffect

/**
 * A dialog with [title] and [summary] over [content], shown while [show]; back or a tap outside
 * calls [onDismissRequest], and [onDismissFinished] runs once it has closed.
 */
@Composable
fun WindowDialog(
    show: Boolean,
    title: String? = null,
    summary: String? = null,
    onDismissRequest: () -> Unit,
    onDismissFinished: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    DismissFinishedEffect(show, onDismissFinished)
    if (show) DialogWindow(title, summary, onDismissRequest, content)
}
