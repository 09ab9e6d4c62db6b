/*
 * Stand-in for the miuix Compose library's overlays (top.yukonga.miuix.kmp.overlay):
 * OverlayDialog over compose-ui's Dialog and OverlayListPopup over compose-ui's Popup, plus the
 * pieces the window and popup stand-ins share with them.
 */
package top.yukonga.miuix.kmp.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import top.yukonga.miuix.kmp.basic.PopupPositionProvider
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** A dialog with [title] and [summary] over [content], shown while [show]; back or a tap outside calls [onDismissRequest]. */
@Composable
fun OverlayDialog(
    show: Boolean,
    title: String? = null,
    summary: String? = null,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (show) DialogWindow(title, summary, onDismissRequest, content)
}

/**
 * A popup of [content] anchored to the enclosing layout, lined up with its [alignment] edge,
 * below it or above when there is no room; at least [minWidth] wide and at most [maxHeight] tall.
 * A tap outside or back calls [onDismissRequest].
 */
@Composable
fun OverlayListPopup(
    show: Boolean,
    alignment: PopupPositionProvider.Align,
    onDismissRequest: () -> Unit,
    maxHeight: Dp,
    minWidth: Dp,
    content: @Composable () -> Unit,
) {
    if (!show) return
    AnchoredPopup(alignEnd = false, onDismissRequest = onDismissRequest) {
        PopupCard(MiuixTheme.colorScheme.surface, maxHeight, minWidth, content)
    }
}

/** The dialog window the overlay and window dialogs share. */
@Composable
internal fun DialogWindow(
    title: String?,
    summary: String?,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    val colors = MiuixTheme.colorScheme
    Dialog(onDismissRequest, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(colors.surface)
                .padding(horizontal = 24.dp, vertical = 24.dp),
        ) {
            if (!title.isNullOrEmpty()) {
                Text(title, Modifier.fillMaxWidth(), color = colors.onSurface, textAlign = TextAlign.Center, style = MiuixTheme.textStyles.title1)
            }
            if (!summary.isNullOrEmpty()) {
                Text(
                    summary,
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = colors.onSurfaceSecondary,
                    textAlign = TextAlign.Center,
                    style = MiuixTheme.textStyles.body1,
                )
            }
            Spacer(Modifier.height(16.dp))
            content()
        }
    }
}

/** A popup placed at the start (or end) edge of its anchor, below it or else above it. */
@Composable
internal fun AnchoredPopup(alignEnd: Boolean, onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    val provider = remember(alignEnd) {
        object : androidx.compose.ui.window.PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                val atEnd = alignEnd == (layoutDirection == LayoutDirection.Ltr)
                val x = if (atEnd) anchorBounds.right - popupContentSize.width else anchorBounds.left
                val below = anchorBounds.bottom
                val y = if (below + popupContentSize.height <= windowSize.height) below else anchorBounds.top - popupContentSize.height
                return IntOffset(
                    x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
                    y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
                )
            }
        }
    }
    Popup(popupPositionProvider = provider, onDismissRequest = onDismissRequest, properties = PopupProperties(focusable = true), content = content)
}

/** The rounded, shadowed container of a popup's list. */
@Composable
internal fun PopupCard(color: Color, maxHeight: Dp, minWidth: Dp, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        Modifier
            .padding(8.dp)
            .shadow(8.dp, shape)
            .clip(shape)
            .background(color)
            .widthIn(min = minWidth)
            .heightIn(max = maxHeight),
    ) { content() }
}

/** Calls [onDismissFinished] once after [show] turns from true to false. */
@Composable
internal fun DismissFinishedEffect(show: Boolean, onDismissFinished: (() -> Unit)?) {
    var shown by remember { mutableStateOf(false) }
    val latest by rememberUpdatedState(onDismissFinished)
    LaunchedEffect(show) {
        if (show) shown = true
        else if (shown) {
            shown = false
            latest?.invoke()
        }
    }
}
