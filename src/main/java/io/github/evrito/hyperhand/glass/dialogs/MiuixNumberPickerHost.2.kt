package io.github.evrito.hyperhand.glass.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.overlay.OverlayDialog

/**
 * 弹窗中的单列数字滚轮选择器。
 */
@Composable
private fun SingleNumberPickerDialog(
    request: MiuixNumberPickerHost.Request,
    show: Boolean,
    onDismissRequest: () -> Unit,
) {
    var selected by remember(request) { mutableIntStateOf(request.selectedIndex) }
    // Keyed on request, so a new request restarts from its selectedIndex; an out-of-range start
    // value is clamped when shown and on confirm.
    val max = (request.labels.size - 1).coerceAtLeast(0)

    OverlayDialog(
        show = show,
        title = request.title,
        onDismissRequest = onDismissRequest,
        // 我们用 remember(request) 已经重置了 selected
    ) {
        LocalNumberPicker(
            value = selected.coerceIn(0, max),
            onValueChange = { selected = it },
            range = 0..max,
            getDisplayedValue = { idx -> request.labels.getOrNull(idx) ?: "" },
            modifier = Modifier.fillMaxWidth(),
        )

        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(
                modifier = Modifier.weight(1f),
                text = "取消",
                onClick = onDismissRequest,
            )
            // Clamped again because selected keeps the raw start index if the wheel is never
            // moved; with empty labels this confirms 0.
            TextButton(
                modifier = Modifier.weight(1f),
                text = "确定",
                colors = ButtonDefaults.textButtonColorsPrimary(),
                onClick = {
                    request.onConfirm.onConfirm(selected.coerceIn(0, max))
                    onDismissRequest()
                },
            )
        }
    }
}
