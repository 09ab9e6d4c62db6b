/*
 * Stand-in for the miuix Compose library's preferences (top.yukonga.miuix.kmp.preference):
 * ArrowPreference, SwitchPreference, CheckboxPreference and OverlayDropdownPreference, each a
 * BasicComponent row with its control.
 */
package top.yukonga.miuix.kmp.preference

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Checkbox
import top.yukonga.miuix.kmp.basic.DropdownDefaults
import top.yukonga.miuix.kmp.basic.DropdownEntry
import top.yukonga.miuix.kmp.basic.DropdownItem
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.popup.OverlayDropdownPopup
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** A row that leads somewhere: [endActions], then a chevron; a tap calls [onClick]. */
@Composable
fun ArrowPreference(
    title: String,
    summary: String? = null,
    modifier: Modifier = Modifier,
    endActions: @Composable RowScope.() -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    BasicComponent(
        title = title,
        summary = summary,
        modifier = modifier,
        endActions = {
            endActions()
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                Modifier.size(20.dp),
                tint = MiuixTheme.colorScheme.onSurfaceVariantActions,
            )
        },
        onClick = onClick,
    )
}

/** A row with a switch showing [checked]; a tap on the row or the switch reports the opposite. */
@Composable
fun SwitchPreference(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    enabled: Boolean = true,
) {
    BasicComponent(
        title = title,
        summary = summary,
        modifier = modifier,
        endActions = { Switch(checked = checked, onCheckedChange = if (enabled) onCheckedChange else null) },
        onClick = { onCheckedChange(!checked) },
        enabled = enabled,
    )
}

/** Where a [CheckboxPreference] puts its checkbox. */
enum class CheckboxLocation { End }

/**
 * A row with a checkbox showing [checked], after [endActions] (at [checkboxLocation]); a tap on
 * the row or the box reports the opposite.
 */
@Composable
fun CheckboxPreference(
    title: String,
    summary: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    startAction: (@Composable () -> Unit)? = null,
    endActions: @Composable RowScope.() -> Unit = {},
    checkboxLocation: CheckboxLocation = CheckboxLocation.End,
) {
    BasicComponent(
        title = title,
        summary = summary,
        startAction = startAction,
        endActions = {
            endActions()
            Checkbox(state = ToggleableState(checked), onClick = { onCheckedChange(!checked) })
        },
        onClick = { onCheckedChange(!checked) },
    )
}

/**
 * A row showing [items] at [selectedIndex]; a tap opens the list beside it, and a pick reports its
 * index to [onSelectedIndexChange] and closes the list.
 */
@Composable
fun OverlayDropdownPreference(
    title: String,
    summary: String? = null,
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }
    val colors = MiuixTheme.colorScheme
    BasicComponent(
        title = title,
        summary = summary,
        modifier = modifier,
        endActions = {
            Text(
                items.getOrElse(selectedIndex) { "" },
                Modifier.widthIn(max = 160.dp),
                color = colors.onSurfaceVariantActions,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MiuixTheme.textStyles.body2,
            )
            Spacer(Modifier.width(4.dp))
            Box {
                Icon(Icons.Filled.UnfoldMore, null, Modifier.size(18.dp), tint = colors.onSurfaceVariantActions)
                OverlayDropdownPopup(
                    entry = DropdownEntry(
                        items.mapIndexed { i, text ->
                            DropdownItem(text, selected = i == selectedIndex, onSelected = { onSelectedIndexChange(i) })
                        },
                    ),
                    show = open,
                    onDismissRequest = { open = false },
                    onDismissFinished = {},
                    maxHeight = 360.dp,
                    dropdownColors = DropdownDefaults.dropdownColors(),
                    markSelected = true,
                    dismissOnSelect = true,
                )
            }
        },
        onClick = { open = true },
        enabled = enabled,
    )
}
