/*
 * Builds ImageVectors for the app's icons. Indexed icons are parsed from the path strings in
 * Icons.PATHS on first request and kept by index. The double arrow is a single vector that is
 * built lazily. Every path is filled black, so callers recolor it with a tint filter instead of
 * needing a separate vector per color.
 */
package io.github.evrito.hyperhand

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.EmptyPath
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// —— 矢量图标：ImageVector ——
// 图标按需懒解析（icon(kind)）并缓存，路径来自 Icons.PATHS。
// 填充为黑色，tint 由调用方 colorFilter 注入。

object HyperIcons {
    /**
     * Indexed icons use a 960-unit square viewport that is drawn at 24dp by default.
     */
    private const val VIEWPORT = 960f

    /**
     * Maps an icon index to its built vector, so each index is parsed only once and the same
     * instance is returned afterwards.
     */
    private val cache = HashMap<Int, ImageVector>()

    fun icon(kind: Int): ImageVector = cache.getOrPut(kind) {
        // An index outside PATHS throws IllegalStateException instead of yielding a blank icon.
        val data = Icons.PATHS.getOrNull(kind)
            ?: error("未知图标 kind=$kind")
        // The group moves every path down by the full 960 units, so a point at y=-480 is drawn at
        // y=480, which is mid-viewport.
        ImageVector.Builder(
            "HyperHand.$kind", 24.dp, 24.dp, VIEWPORT, VIEWPORT
        ).addGroup("", 0f, 0f, 0f, 1f, 1f, 0f, VIEWPORT, EmptyPath).addPath(
            pathData = addPathNodes(data), fill = SolidColor(Color.Black)
        ).clearGroup().build()
    }

    /** 上下双向箭头（10×16） */
    val ArrowUpDown: ImageVector by lazy {
        // The viewport equals the dp size of 10 by 16, so path units are dp. The data holds two
        // closed subpaths, one in each half of the height.
        ImageVector.Builder(
            "HyperHand.ArrowUpDown", 10.dp, 16.dp, 10f, 16f
        ).addPath(
            pathData = addPathNodes(
                "M2.397 4.7384 L4.5688 2.5665 L5.0075 2.1278 L5.4266 2.5469 " + "L7.5985 4.7187 L8.531 5.6512 " + "C8.8282 5.9485 9.3102 5.9485 9.6075 5.6512 " + "C9.9047 5.354 9.9047 4.872 9.6075 4.5747 " + "L8.675 3.6423 L6.5031 1.4704 L5.5706 0.5379 " + "C5.3595 0.3267 5.0551 0.2656 4.7899 0.3544 " + "C4.6561 0.3855 4.5291 0.4532 4.4248 0.5575 " + "L3.4924 1.49 L1.3205 3.6619 L0.388 4.5943 " + "C0.0907 4.8916 0.0907 5.3736 0.388 5.6708 " + "C0.6853 5.9681 1.1672 5.9681 1.4645 5.6708 L2.397 4.7384 Z " + "M2.397 11.257 L4.5688 13.4289 L5.0075 13.8675 L5.4266 13.4485 " + "L7.5985 11.2766 L8.531 10.3441 " + "C8.8282 10.0468 9.3102 10.0468 9.6075 10.3441 " + "C9.9047 10.6414 9.9047 11.1233 9.6075 11.4206 " + "L8.675 12.3531 L6.5031 14.525 L5.5706 15.4574 " + "C5.3594 15.6686 5.0551 15.7298 4.7899 15.6409 " + "C4.6561 15.6098 4.5291 15.5421 4.4248 15.4378 " + "L3.4924 14.5053 L1.3205 12.3335 L0.388 11.401 " + "C0.0907 11.1037 0.0907 10.6217 0.388 10.3245 " + "C0.6853 10.0272 1.1672 10.0272 1.4645 10.3245 L2.397 11.257 Z"
            ), fill = SolidColor(Color.Black)
        ).build()
    }
}
