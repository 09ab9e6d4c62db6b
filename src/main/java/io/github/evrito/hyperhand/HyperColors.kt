package io.github.evrito.hyperhand

import androidx.compose.ui.graphics.Color

/** 配色表：night 为深色模式。 */
class HyperColors(
    val night: Boolean,
    // 背景 / 文字 / 图标
    val bg: Color,
    val card: Color,
    val cardGlass: Color,
    val cardHigh: Color,
    val title: Color,
    val summary: Color,
    val section: Color,
    val divider: Color,
    val outline: Color,
    val chevron: Color,
    // Primary
    val primary: Color,
    val onPrimary: Color,
    val primarySoft: Color,
    val onPrimarySoft: Color,
    val fill: Color,
    val onFill: Color,
    val secondary: Color,
    // 语义：成功 / 警示
    val successBg: Color,
    val onSuccess: Color,
    val success: Color,
    val warnBg: Color,
    val onWarn: Color,
    // 玻璃浮层
    val glassTint: Color,
    val glassPill: Color,
    val glassBorder: Color,
    val glassShadow: Color,
    val barBg: Color,
    val barLine: Color,
)
