/*
 * LiquidGlassScaffold draws its content into a layer backdrop with a scrim color behind it. It
 * shares that backdrop through LocalLiquidGlassBackdrop so a bottom bar laid over the content can
 * sample it. LiquidGlassNavigationBar maps tabs to navigation items and hands them, with that
 * backdrop, to IosLiquidGlassNavigationBar.
 */
package io.github.evrito.liquidglass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import top.yukonga.miuix.kmp.basic.NavigationItem
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop

/** 液态玻璃效果根布局。[content] 为内部内容，[bottomBar] 为底部液态玻璃导航栏位。 */
@Composable
fun LiquidGlassScaffold(
    modifier: Modifier = Modifier,
    scrimColor: Color = Color.Black,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Keyed on scrimColor, so the draw lambda is rebuilt only when the color changes. The rect is
    // drawn before drawContent, so the content lands on top of the scrim.
    val drawBackdrop = remember(scrimColor) {
        { drawScope: ContentDrawScope ->
            drawScope.drawRect(scrimColor)
            drawScope.drawContent()
        }
    }
    val backdrop = rememberLayerBackdrop(
        onDraw = drawBackdrop
    )
    // The provider wraps both boxes, so bottomBar reads the same backdrop that the content box
    // records.
    CompositionLocalProvider(LocalLiquidGlassBackdrop provides backdrop) {
        Box(modifier.fillMaxSize()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .layerBackdrop(backdrop),
            ) {
                content()
            }
            // Only the first box carries layerBackdrop, so this sibling bar is not recorded into
            // the layer it reads.
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                bottomBar()
            }
        }
    }
}


/**
 * Defaults to null, so outside LiquidGlassScaffold the bar gets no backdrop unless one is passed.
 */
val LocalLiquidGlassBackdrop: ProvidableCompositionLocal<LayerBackdrop?> =
    staticCompositionLocalOf { null }

@Composable
fun LiquidGlassNavigationBar(
    tabs: List<LiquidTab>,
    selectedIndex: Int,
    onTabClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** 外层 Scaffold 的 scrim [LayerBackdrop]，不传则从 [LocalLiquidGlassBackdrop] 读取。 */
    backdrop: LayerBackdrop? = LocalLiquidGlassBackdrop.current,
) {
    // The index is clamped: with 3 tabs, 5 becomes 2 and -1 becomes 0. With no tabs the range is
    // 0..0.
    IosLiquidGlassNavigationBar(
        items = remember(tabs) { tabs.map { NavigationItem(it.label, it.icon) } },
        selectedIndex = selectedIndex.coerceIn(0, (tabs.size - 1).coerceAtLeast(0)),
        onItemClick = onTabClick,
        backdrop = backdrop,
        modifier = modifier,
    )
}
