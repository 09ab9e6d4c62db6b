/*
 * Stand-in for the miuix Compose library's Switch and Checkbox (top.yukonga.miuix.kmp.basic):
 * material3's Switch and TriStateCheckbox in the theme's colours.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** A switch showing [checked]; a tap reports the opposite to [onCheckedChange]. */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
) {
    val c = MiuixTheme.colorScheme
    androidx.compose.material3.Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = c.onPrimary,
            checkedTrackColor = c.primary,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = c.secondary,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** A checkbox showing [state]; a tap calls [onClick]. */
@Composable
fun Checkbox(
    state: ToggleableState,
    onClick: (() -> Unit)?,
) {
    val c = MiuixTheme.colorScheme
    TriStateCheckbox(
        state = state,
        onClick = onClick,
        colors = CheckboxDefaults.colors(
            checkedColor = c.primary,
            uncheckedColor = c.onSurfaceVariantSummary,
            checkmarkColor = c.onPrimary,
        ),
    )
}
