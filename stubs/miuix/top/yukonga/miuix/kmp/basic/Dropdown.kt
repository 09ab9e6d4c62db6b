/*
 * Stand-in for the miuix Compose library's dropdown and list-popup pieces
 * (top.yukonga.miuix.kmp.basic): DropdownItem, DropdownEntry, DropdownDefaults with its colours,
 * PopupPositionProvider.Align and ListPopupColumn. The list itself (DropdownList) is shared by
 * OverlayDropdownPopup and OverlayDropdownPreference.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** One choice of a dropdown: [onSelected] runs when it is picked. */
class DropdownItem(
    val text: String,
    val selected: Boolean = false,
    val onSelected: () -> Unit = {},
    val summary: String? = null,
)

/** The choices a dropdown offers. */
class DropdownEntry(val items: List<DropdownItem>)

/** Colours of a dropdown list, for plain and selected rows. */
class DropdownColors(
    val containerColor: Color,
    val contentColor: Color,
    val summaryColor: Color,
    val selectedContainerColor: Color,
    val selectedContentColor: Color,
)

object DropdownDefaults {
    @Composable
    fun dropdownColors(): DropdownColors = MiuixTheme.colorScheme.let {
        DropdownColors(
            containerColor = it.surface,
            contentColor = it.onSurface,
            summaryColor = it.onSurfaceVariantSummary,
            selectedContainerColor = it.primary.copy(alpha = 0.12f),
            selectedContentColor = it.primary,
        )
    }
}

/** Where a list popup lines up with its anchor. */
object PopupPositionProvider {
    enum class Align { Start }
}

/** The scrolling column of a list popup; its rows share the widest row's width. */
@Composable
fun ListPopupColumn(content: @Composable () -> Unit) {
    Column(Modifier.width(IntrinsicSize.Max).verticalScroll(rememberScrollState())) { content() }
}

/**
 * The rows of [entry]; a tap runs the item's onSelected and then [onPicked] with its index. With
 * [markSelected] the selected row is highlighted and ticked.
 */
@Composable
internal fun DropdownList(
    entry: DropdownEntry,
    colors: DropdownColors,
    markSelected: Boolean,
    onPicked: (Int) -> Unit,
) {
    ListPopupColumn {
        entry.items.forEachIndexed { i, item ->
            val selected = markSelected && item.selected
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (selected) colors.selectedContainerColor else colors.containerColor)
                    .semantics { this.selected = item.selected }
                    .clickable { item.onSelected(); onPicked(i) }
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(item.text, color = if (selected) colors.selectedContentColor else colors.contentColor, style = MiuixTheme.textStyles.body1)
                    if (!item.summary.isNullOrEmpty()) {
                        Text(item.summary, color = colors.summaryColor, style = MiuixTheme.textStyles.footnote1)
                    }
                }
                Spacer(Modifier.width(12.dp))
                if (selected) {
                    Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = colors.selectedContentColor)
                } else {
                    Spacer(Modifier.size(20.dp))
                }
            }
        }
    }
}
