/*
 * Stand-in for the miuix Compose library's PullToRefresh (top.yukonga.miuix.kmp.basic):
 * material3's PullToRefreshBox, whose indicator shows the caller's refresh texts.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** The pull distance of a [PullToRefresh]. */
class PullToRefreshState @OptIn(ExperimentalMaterial3Api::class) internal constructor(
    @OptIn(ExperimentalMaterial3Api::class)
    internal val state: androidx.compose.material3.pulltorefresh.PullToRefreshState,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberPullToRefreshState(): PullToRefreshState {
    val state = androidx.compose.material3.pulltorefresh.rememberPullToRefreshState()
    return remember(state) { PullToRefreshState(state) }
}

/**
 * Pulling [content] down past the threshold calls [onRefresh]; the indicator shows while
 * [isRefreshing]. [refreshTexts] are, in order, the texts for pulling, release to refresh,
 * refreshing and refreshed (shown briefly once refreshing ends). The top bar collapses through
 * the connection the content attaches itself, so [topAppBarScrollBehavior] needs no more here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullToRefresh(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    pullToRefreshState: PullToRefreshState = rememberPullToRefreshState(),
    topAppBarScrollBehavior: ScrollBehavior? = null,
    refreshTexts: List<String> = emptyList(),
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    var wasRefreshing by remember { mutableStateOf(false) }
    var refreshed by remember { mutableStateOf(false) }
    LaunchedEffect(isRefreshing) {
        if (isRefreshing) wasRefreshing = true
        else if (wasRefreshing) {
            wasRefreshing = false
            refreshed = true
            delay(800)
            refreshed = false
        }
    }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = pullToRefreshState.state,
        indicator = {
            val fraction = pullToRefreshState.state.distanceFraction
            val index = when {
                isRefreshing -> 2
                refreshed -> 3
                fraction >= 1f -> 1
                else -> 0
            }
            if (isRefreshing || refreshed || fraction > 0f) {
                Text(
                    refreshTexts.getOrElse(index) { "" },
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp)
                        .graphicsLayer { alpha = if (index >= 2) 1f else fraction.coerceIn(0f, 1f) },
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    style = MiuixTheme.textStyles.footnote1,
                )
            }
        },
        content = content,
    )
}
