/*
 * Stand-in for the miuix Compose library's top app bars and their scroll behaviour
 * (top.yukonga.miuix.kmp.basic): SmallTopAppBar, TopAppBar with a large title that collapses as
 * the content scrolls, TopAppBarState, ScrollBehavior and MiuixScrollBehavior.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * How far the large title is collapsed: [heightOffset] runs from 0 (expanded) down to
 * [heightOffsetLimit], minus the large title's height (collapsed).
 */
class TopAppBarState {
    /** Set by the bar once it has measured its large title. */
    var heightOffsetLimit = 0f
    private var offset by mutableFloatStateOf(0f)
    var heightOffset: Float
        get() = offset
        set(value) { offset = value.coerceIn(heightOffsetLimit.coerceAtMost(0f), 0f) }
    val collapsedFraction: Float
        get() {
            // The offset is read first, so a reader also follows it before the limit is known.
            val offset = heightOffset
            return if (heightOffsetLimit < 0f) offset / heightOffsetLimit else 0f
        }
}

@Composable
fun rememberTopAppBarState(): TopAppBarState = remember { TopAppBarState() }

/**
 * Ties a bar's [state] to scrolling content: attach [nestedScrollConnection] to the content. An
 * upward scroll collapses the large title before the content moves; a downward scroll the content
 * no longer takes expands it again.
 */
class ScrollBehavior(val state: TopAppBarState) {
    val nestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
            if (available.y < 0f) consume(available.y) else Offset.Zero

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
            if (available.y > 0f) consume(available.y) else Offset.Zero
    }

    private fun consume(dy: Float): Offset {
        val before = state.heightOffset
        state.heightOffset = before + dy
        return Offset(0f, state.heightOffset - before)
    }
}

@Composable
fun MiuixScrollBehavior(state: TopAppBarState): ScrollBehavior = remember(state) { ScrollBehavior(state) }

/** The bar's 56dp row: navigation icon, centred title, actions. */
@Composable
private fun BarRow(
    title: String,
    titleColor: Color,
    titleAlpha: Float,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp)) {
        Box(Modifier.align(Alignment.CenterStart)) { navigationIcon() }
        Text(
            title,
            Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
            color = titleColor.copy(alpha = titleColor.alpha * titleAlpha),
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** A one-row bar with [title] centred; it does not collapse. */
@Composable
fun SmallTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.background,
    titleColor: Color = MiuixTheme.colorScheme.onSurface,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: ScrollBehavior? = null,
) {
    Box(
        modifier
            .fillMaxWidth()
            .background(color)
            .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
    ) {
        BarRow(title, titleColor, 1f, navigationIcon, actions)
    }
}

/**
 * A bar with [largeTitle] (and [subtitle]) below its row. As [scrollBehavior] collapses it, the
 * large title slides away and [title] fades into the row.
 */
@Composable
fun TopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.background,
    largeTitle: String? = null,
    subtitle: String = "",
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: ScrollBehavior? = null,
) {
    val colors = MiuixTheme.colorScheme
    val state = scrollBehavior?.state
    val fraction = state?.collapsedFraction ?: 0f
    Column(
        modifier
            .fillMaxWidth()
            .background(color)
            .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
    ) {
        BarRow(title, colors.onSurface, fraction, navigationIcon, actions)
        Column(
            Modifier
                .fillMaxWidth()
                .clipToBounds()
                .layout { measurable, constraints ->
                    // The block keeps its full height inside; what shows is that height plus the
                    // (negative) offset, with the block's bottom edge shown first.
                    val p = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
                    state?.heightOffsetLimit = -p.height.toFloat()
                    val h = (p.height + (state?.heightOffset ?: 0f)).roundToInt().coerceAtLeast(0)
                    layout(p.width, h) { p.place(0, h - p.height) }
                }
                .graphicsLayer { alpha = 1f - fraction }
                .padding(start = 24.dp, end = 24.dp, top = 8.dp, bottom = 12.dp),
        ) {
            Text(largeTitle ?: title, color = colors.onSurface, fontSize = 32.sp, lineHeight = 40.sp)
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = colors.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
            }
        }
    }
}
