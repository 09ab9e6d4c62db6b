/*
 * Stand-in for the miuix Compose library's Scaffold (top.yukonga.miuix.kmp.basic): material3's
 * Scaffold, which lays out the top bar, bottom bar and content and hands the content its padding.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * A page: [topBar] above, [bottomBar] below, [content] between on [containerColor]. Where a bar
 * is absent, [contentWindowInsets] pads that side instead.
 */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    containerColor: Color = MiuixTheme.colorScheme.background,
    contentWindowInsets: WindowInsets = WindowInsets.systemBars,
    content: @Composable (PaddingValues) -> Unit,
) {
    androidx.compose.material3.Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        containerColor = containerColor,
        contentColor = MiuixTheme.colorScheme.onSurface,
        contentWindowInsets = contentWindowInsets,
        content = content,
    )
}
