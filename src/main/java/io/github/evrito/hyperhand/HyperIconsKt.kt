/*
 * Draws the shared vectors as Compose images and tints their black fills with the caller's color.
 * Both are decorative and have no content description.
 */
@file:JvmName("HyperIconsKt")

package io.github.evrito.hyperhand

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.Dp

/** 按 pathData 绘制的矢量图标（tint 注入，矢量无失真缩放）。 */
@Composable
fun HyperIcon(kind: Int, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    // The size is applied after the caller's modifier, so the 24dp vector scales to any requested
    // size without rasterizing.
    Image(
        painter = rememberVectorPainter(HyperIcons.icon(kind)),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

/** 上下双向箭头（固定 10×16）。 */
@Composable
fun HyperArrowUpDown(tint: Color, modifier: Modifier = Modifier) {
    // The box dimensions come from HyperDimens and match the arrow's 10 by 16 viewport.
    Image(
        painter = rememberVectorPainter(HyperIcons.ArrowUpDown),
        contentDescription = null,
        modifier = modifier.size(HyperDimens.dropdownArrowW, HyperDimens.dropdownArrowH),
        colorFilter = ColorFilter.tint(tint),
    )
}
