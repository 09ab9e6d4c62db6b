/*
 * Turns the Theme.colors tokens into a HyperColors set and provides it to the composition,
 * optionally under a MiuixTheme whose light or dark scheme follows the same night flag. The
 * hyperColors property reads that local, so it only works beneath HyperTheme. The remaining
 * helpers derive layout sizes from the screen width in LocalConfiguration, scale alpha, and apply
 * a 1.17× line-height rule, where 15sp gives 17.55sp.
 */
package io.github.evrito.hyperhand

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

/** UI 颜色主题（仅 UI 层用）。 */
val LocalHyperColors = staticCompositionLocalOf<HyperColors> {
    // No default exists, so reading the local outside HyperTheme throws IllegalStateException with
    // this message.
    error("HyperColors 未提供：界面需要包在 HyperTheme { } 里")
}

/**
 * 把 [Theme.colors] 的颜色 token 整套转成 UI 主题用的 [HyperColors]。
 */
fun hyperColors(context: Context): HyperColors {
    val c = Theme.colors(context)
    // Arguments are positional, so they must follow the HyperColors constructor order; night
    // passes through as the light/dark flag while every other token is wrapped in Color.
    return HyperColors(
        c.night,
        Color(c.bg),
        Color(c.card),
        Color(c.cardGlass),
        Color(c.cardHigh),
        Color(c.title),
        Color(c.summary),
        Color(c.section),
        Color(c.divider),
        Color(c.outline),
        Color(c.chevron),
        Color(c.primary),
        Color(c.onPrimary),
        Color(c.primarySoft),
        Color(c.onPrimarySoft),
        Color(c.fill),
        Color(c.onFill),
        Color(c.secondary),
        Color(c.successBg),
        Color(c.onSuccess),
        Color(c.success),
        Color(c.warnBg),
        Color(c.onWarn),
        Color(c.glassTint),
        Color(c.glassPill),
        Color(c.glassBorder),
        Color(c.glassShadow),
        Color(c.barBg),
        Color(c.barLine),
    )
}

/**
 * 当前组合中由 [HyperTheme] 提供的 [HyperColors]。
 */
val hyperColors: HyperColors
    @Composable get() = LocalHyperColors.current

/**
 * 页面水平留白：屏宽超过 560dp 时，在 [HyperDimens.page] 之外再加上超出部分的一半，使内容居中；
 * 560dp 及以内恒为 `page`。
 */
@Composable
fun hyperPagePadding(): Dp {
    val cfg = LocalConfiguration.current
    // The subtraction is done in whole dp before halving: at 800dp wide, (800 − 560) / 2 = 120dp
    // extra, while at 400dp the negative result is clamped to 0.
    val extra = kotlin.math.max(0f, (cfg.screenWidthDp - HyperDimens.contentMaxWidth.value) / 2f) // >560dp = 大屏
    return HyperDimens.page + extra.dp
}

/**
 * 值列的最大宽度 —— `0.42 × screenWidth`。
 */
@Composable
fun hyperValueMaxWidth(): Dp {
    val widthDp = LocalConfiguration.current.screenWidthDp.dp
    // At 400dp wide this gives 168dp.
    return widthDp * 0.42f
}

/**
 * 全 App 主题：
 *  1. [LocalHyperColors] CompositionLocal → [hyperColors] 取按 night 切好的 [HyperColors]
 *  2. [withMiuix] 为 `true` 时再套一层 miuix 主题，按 night 选用深色 / 浅色配色
 */
@Composable
fun HyperTheme(withMiuix: Boolean = true, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val uiMode = LocalConfiguration.current.uiMode
    // uiMode 变化（如切换深色模式）时重新取色
    val colors = remember(uiMode) { hyperColors(context) }
    // Both branches share this lambda; with Miuix enabled, the colors local is provided inside
    // MiuixTheme.
    val themedContent: @Composable () -> Unit = {
        CompositionLocalProvider(LocalHyperColors provides colors, content = content)
    }
    if (withMiuix) {
        MiuixTheme(
            colors = if (colors.night) darkColorScheme() else lightColorScheme(),
            content = themedContent,
        )
    } else {
        themedContent()
    }
}

/** Color 透明度缩放 —— 把 Color 的 alpha 乘以某个系数，结果限制在 0~1 之间。*/
fun Color.withAlpha(factor: Float): Color =
    copy(alpha = (alpha * factor).coerceIn(0f, 1f))

/**
 * 给字号推导行高：`fontSize × 1.17 + extra`。
 *
 * 用法：
 *  ```
 *  Text(..., style = MiuixTheme.textStyles.body2.copy(lineHeight = 15.sp.lineHeightOf()))
 *  Text(..., style = MiuixTheme.textStyles.body2.copy(lineHeight = 15.sp.lineHeightOf(0.5.sp)))
 *  ```
 *
 * @param extra 在 1.17 倍行高上额外追加的 sp 值。
 */
fun TextUnit.lineHeightOf(extra: TextUnit = 0.sp): TextUnit =
    (value * 1.17f + extra.value).sp
