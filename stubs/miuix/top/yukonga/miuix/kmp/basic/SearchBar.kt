/*
 * Stand-in for the miuix Compose library's SearchBar and InputField (top.yukonga.miuix.kmp.basic):
 * a search field over foundation's BasicTextField that reports each edit to the caller, and the
 * bar that shows its content while expanded.
 */
package top.yukonga.miuix.kmp.basic

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** [inputField], with [content] below it while [expanded]; back collapses it. */
@Composable
fun SearchBar(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    inputField: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    BackHandler(enabled = expanded) { onExpandedChange(false) }
    Column {
        inputField()
        if (expanded) content()
    }
}

/**
 * A one-line search field showing [query]; each edit goes to [onQueryChange], the keyboard's
 * search key to [onSearch]. Focusing it expands the bar; collapsing it drops the focus. [label]
 * shows while the query is empty, and a clear button while it is not.
 */
@Composable
fun InputField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
) {
    val colors = MiuixTheme.colorScheme
    val focusManager = LocalFocusManager.current
    LaunchedEffect(expanded) { if (!expanded) focusManager.clearFocus() }
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.onFocusChanged { if (it.isFocused && !expanded) onExpandedChange(true) },
        singleLine = true,
        textStyle = MiuixTheme.textStyles.main.copy(color = colors.onSurface),
        cursorBrush = SolidColor(colors.primary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
        decorationBox = { field ->
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(colors.secondary)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = colors.onSurfaceVariantSummary)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    if (query.isEmpty()) Text(label, color = colors.onSurfaceVariantSummary, maxLines = 1)
                    field()
                }
                if (query.isNotEmpty()) {
                    Icon(
                        Icons.Filled.Close,
                        null,
                        Modifier.size(20.dp).clickable { onQueryChange("") },
                        tint = colors.onSurfaceVariantSummary,
                    )
                }
            }
        },
    )
}
