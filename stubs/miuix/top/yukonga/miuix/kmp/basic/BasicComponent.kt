/*
 * Stand-in for the miuix Compose library's BasicComponent (top.yukonga.miuix.kmp.basic): the list
 * row the preferences build on, with an optional start slot, title and summary, and end actions.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * A row: [startAction], then the title over the summary (an empty summary is left out), then
 * [endActions]. It is clickable when [onClick] is given and [enabled]; a disabled row greys its
 * texts.
 */
@Composable
fun BasicComponent(
    title: String? = null,
    summary: String? = null,
    modifier: Modifier = Modifier,
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val colors = MiuixTheme.colorScheme
    Row(
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (startAction != null) {
            startAction()
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            if (!title.isNullOrEmpty()) {
                Text(
                    title,
                    color = if (enabled) colors.onSurface else colors.disabledOnSecondary,
                    style = MiuixTheme.textStyles.headline1,
                )
            }
            if (!summary.isNullOrEmpty()) {
                Text(
                    summary,
                    color = if (enabled) colors.onSurfaceVariantSummary else colors.disabledOnSecondary,
                    style = MiuixTheme.textStyles.body2,
                )
            }
        }
        if (endActions != null) {
            Spacer(Modifier.width(8.dp))
            endActions()
        }
    }
}
