/*
 * Stand-in for the miuix Compose library's NumberPicker (top.yukonga.miuix.kmp.basic): a wheel of
 * five rows over foundation's LazyColumn that snaps to the middle row and reports its value.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.theme.MiuixTheme

private val RowHeight = 48.dp

/**
 * Picks a value in [range]. The middle row is the value; scrolling or tapping a row moves it
 * there and reports it to [onValueChange]. [label] turns a value into the row's text.
 */
@Composable
fun NumberPicker(
    value: Int,
    onValueChange: (Int) -> Unit,
    range: IntRange,
    label: (Int) -> String = { it.toString() },
    modifier: Modifier = Modifier,
) {
    val count = (range.last - range.first + 1).coerceAtLeast(0)
    val state = rememberLazyListState((value - range.first).coerceIn(0, (count - 1).coerceAtLeast(0)))
    val scope = rememberCoroutineScope()
    val rowPx = with(LocalDensity.current) { RowHeight.toPx() }
    // Two rows of padding above and below put row i in the middle when it is the first visible.
    val centred by remember(state, rowPx) {
        derivedStateOf { state.firstVisibleItemIndex + if (state.firstVisibleItemScrollOffset > rowPx / 2) 1 else 0 }
    }
    val latestValue by rememberUpdatedState(value)
    val latestOnChange by rememberUpdatedState(onValueChange)
    LaunchedEffect(state, range) {
        snapshotFlow { centred }.collect { i ->
            val v = range.first + i.coerceIn(0, (count - 1).coerceAtLeast(0))
            if (count > 0 && v != latestValue) latestOnChange(v)
        }
    }
    // A value set from outside moves the wheel while the user is not scrolling it.
    LaunchedEffect(value) {
        val i = value - range.first
        if (!state.isScrollInProgress && i in 0 until count && i != centred) state.scrollToItem(i)
    }
    val colors = MiuixTheme.colorScheme
    LazyColumn(
        modifier.height(RowHeight * 5),
        state = state,
        contentPadding = PaddingValues(vertical = RowHeight * 2),
        flingBehavior = rememberSnapFlingBehavior(state),
    ) {
        items(count) { i ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(RowHeight)
                    .clickable { scope.launch { state.animateScrollToItem(i) } },
                contentAlignment = Alignment.Center,
            ) {
                val selected = i == centred
                Text(
                    label(range.first + i),
                    color = if (selected) colors.onSurface else colors.onSurfaceVariantSummary,
                    style = if (selected) MiuixTheme.textStyles.title1 else MiuixTheme.textStyles.body1,
                    maxLines = 1,
                )
            }
        }
    }
}
