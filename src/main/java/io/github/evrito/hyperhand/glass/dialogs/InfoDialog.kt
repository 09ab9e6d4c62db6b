/*
 * Shows a read-only help dialog: OverlayDialog holds a column with the body text above one
 * full-width primary text button. Body text is capped at 360 dp tall and scrolls inside that
 * height when longer. Whether the dialog is open depends only on show. The button and the
 * overlay's own dismiss request both call onDismissRequest, so the caller must set show to false
 * there or the dialog stays open. Java callers see this file's top-level functions under the class
 * name InfoDialogHostKt.
 */
@file:JvmName("InfoDialogHostKt")

package io.github.evrito.hyperhand.glass.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 极简“说明/帮助”对话框（仅一个“知道了”按钮）。
 */
@Composable
internal fun InfoDialog(
    show: Boolean,
    title: String,
    body: String,
    onDismissRequest: () -> Unit
) {
    // show is passed in on every recomposition, so the dialog never hides itself; closing it is up
    // to the caller's state.
    OverlayDialog(
        show = show,
        title = title,
        onDismissRequest = onDismissRequest,
    ) {
        // Full width with start alignment keeps the text left-aligned and lets the button span the
        // dialog.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 可滚动正文
            Text(
                text = body,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                // 正文使用次级语义色
                color = MiuixTheme.colorScheme.onSurfaceSecondary,
                style = MiuixTheme.textStyles.body1
            )

            // The button calls the same onDismissRequest as the overlay, so tapping it and
            // dismissing the overlay do the same thing.
            TextButton(
                text = "知道了",
                onClick = onDismissRequest,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                minHeight = 50.dp,
                colors = ButtonDefaults.textButtonColorsPrimary(),
            )
        }
    }
}
