package io.github.evrito.hyperhand

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/** 徽章视觉：背景/色条/标题/摘要文字与摘要颜色集中定义。 */
internal class StatusLook(
    val bg: Color, val accent: Color, @StringRes val title: Int,
    @StringRes val summaryText: Int, val summaryColor: Color,
)
