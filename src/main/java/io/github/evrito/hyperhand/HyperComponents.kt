/*
 * Wraps Miuix library components into a small set of composables so that screens share one look:
 * text labels, cards, section titles, setting rows, buttons, a page scaffold and a press modifier.
 * Card, page and chevron colors come from hyperColors, and the page side padding comes from
 * hyperPagePadding. Section text and end-of-row values use MiuixTheme colors instead. Row wrappers
 * turn a nullable summary into an empty string before handing it to library preferences. HyperPage
 * is the outer scrolling container, HyperCard groups rows inside it, and hyperPressable covers
 * clickable areas that the library components do not already animate.
 */
package io.github.evrito.hyperhand

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * hyperhand 基础组件库：把用到的 Miuix 组件包成 Hyper* 组件。
 *
 * 组件清单：
 *  - [HyperTextLabel]       内容文本统一入口
 *  - [HyperCard]            统一容器（Miuix Card，底色取自 [hyperColors]）
 *  - [HyperSectionTitle]    小节标题（onSurfaceVariantSummary，padding(14dp, 14dp, 28dp, 6dp)）
 *  - [HyperCardSection]     HyperCard 内小节标题（padding(16dp, 16dp, 16dp, 4dp)）
 *  - [hyperPressable]       按压 Modifier（scale + tint + haptic）
 *  - [HyperSwitchRow]       开关行（包 SwitchPreference）
 *  - [HyperValueRow]        值文本 + 上下箭头行（包 BasicComponent）
 *  - [HyperNavRow]          二级页入口行（包 ArrowPreference）
 *  - [HyperPrimaryButton] / [HyperSecondaryButton]  主 / 辅操作按钮
 *  - [HyperPage]            页面骨架（bg 底色 + verticalScroll + 统一横向 padding + Alignment.Start）
 *  - [HyperDropdownRow]     下拉选择行（用 OverlayDropdownPreference，返回选中 index）
 */
// ============================= Settings 风格文本 & 标题 =============================

/**
 * **统一文本标签**。超出 [maxLines] 的部分以省略号截断；[textAlign] 为 null 时按 Start 对齐。
 */
@Composable
fun HyperTextLabel(
    text: String,
    color: Color,
    size: TextUnit,
    weight: FontWeight = HyperWeight.regular,
    lineHeight: TextUnit = HyperLineHeight.text16,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE
) {
    // A null textAlign falls back to Start. The ellipsis only appears once maxLines caps the text,
    // so with the default Int.MAX_VALUE the text wraps without limit and is never cut.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size,
        fontWeight = weight,
        textAlign = textAlign ?: TextAlign.Start,
        lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

// ============================= 统一 Card 容器 =============================

/**
 * **唯一容器入口**。占满宽度的 Miuix [Card]，底色 = [hyperColors].card（或玻璃态的 cardGlass）。
 */
@Composable
fun HyperCard(
    modifier: Modifier = Modifier,
    /** true 时用玻璃态底色。 */
    glass: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so the card fills whatever width the
    // caller's modifiers leave. glass chooses cardGlass over card as the container color.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.defaultColors(
            color = if (glass) hyperColors.cardGlass else hyperColors.card,
        ),
        content = content,
    )
}

// ============================= HyperCard 内小标题（iOS section title 风） =============================

/**
 * 页面小节标题 — Miuix [SmallTitle]（start=14dp, top=14dp, end=28dp, bottom=6dp）。
 *
 * HyperCard 内的小标题单独走 [HyperCardSection]。
 */
@Composable
fun HyperSectionTitle(text: String, modifier: Modifier = Modifier) {
    // This is the same SmallTitle setup as HyperCardSection, but with page-level padding. Start
    // and top are 14dp, end is a wider 28dp, and bottom is 6dp, so the title sits above a card
    // rather than inside one.
    SmallTitle(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        padding = PaddingValues(start = 14.dp, top = 14.dp, end = 28.dp, bottom = 6.dp),
    )
}

/**
 * HyperCard 内小节标题 — iOS grouped list section header 风。
 *
 * 四边 padding 为 16/16/16/4 dp。
 */
@Composable
fun HyperCardSection(text: String, modifier: Modifier = Modifier) {
    // Uses 16dp on start, top and end, and only 4dp below, so the title sits closer to the first
    // row inside the card than the page-level title's 6dp gap.
    SmallTitle(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        padding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
    )
}

// ============================= 按下态 =============================

/**
 * 按压动效（scale + tint + haptic），给 Miuix 组件没覆盖的可点击区域用。
 * 按下时叠一层半透明遮罩；[pressScale] 非 null 时按下缩放到该比例。
 */
fun Modifier.hyperPressable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    /** true = TICK 反馈，false = CLICK 反馈。 */
    light: Boolean = true,
    haptic: Boolean = true,
    pressScale: Float? = null,
    /** 指定裁剪形状；null = 不裁剪，遮罩贴矩形。 */
    shape: androidx.compose.ui.graphics.Shape? = null,
): Modifier = composed {
    // composed gives each element that uses this modifier its own interaction source and animation
    // state. The context is captured here because the click lambda needs it for the haptic lookup.
    val ctx = LocalContext.current
    val colors = hyperColors
    // Remembered so the press state survives recomposition. The same source is passed to clickable
    // below, so pressed reflects only this element's own touches.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // In night mode the overlay is white at 8% alpha; otherwise it is black at 5% alpha.
    val overlay = if (colors.night) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.05f)
    // When pressScale is null the target stays 1f, so the animation never moves. The graphicsLayer
    // step below is skipped entirely in that case.
    val targetScale = if (pressScale != null && pressed) pressScale else 1f
    // The duration depends on the press direction. For example, with pressScale 0.96f the element
    // shrinks to 0.96 in 90 ms on press and returns to 1 over 170 ms on release.
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(if (pressed) 90 else 170),
        label = "hyperPressScale",
    )
    // The order of these modifiers matters. The scale layer comes first, so the clip and the
    // overlay scale together with the content. The clip comes before drawWithContent, so the
    // overlay rectangle is cut to the shape. The overlay is drawn after drawContent, so it sits on
    // top. indication is null, so this overlay is the only press visual.
    this
        .let { m -> if (pressScale != null) m.graphicsLayer { scaleX = scale; scaleY = scale } else m }
        .let { m -> if (shape != null) m.clip(shape) else m }
        .drawWithContent { drawContent(); if (pressed && enabled) drawRect(overlay) }
        .clickable(interactionSource = src, indication = null, enabled = enabled) {
            // Haptic feedback is requested before onClick runs. light selects tick, and otherwise
            // click is used; passing haptic = false skips the Haptics lookup entirely.
            if (haptic) { val h = Haptics.get(ctx); if (light) h.tick() else h.click() }
            onClick()
        }
}

// ============================= Row 类组件 =============================

/** 开关行（title + summary）。直接包 [SwitchPreference]。 */
@Composable
fun HyperSwitchRow(
    title: String,
    summary: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A null summary becomes an empty string because the preference takes non-null text. The
    // enabled flag is passed straight through to the preference.
    SwitchPreference(
        checked = checked,
        onCheckedChange = onCheckedChange,
        title = title,
        modifier = modifier,
        summary = summary.orEmpty(),
        enabled = enabled,
    )
}

/**
 * Draws a trailing chevron: a 6dp gap, then HyperIcon with kind 4, size 14dp and the theme's
 * chevron tint.
 */
@Composable
private fun RowScope.ChevronEnd() {
    // The chevron color is read from hyperColors, not from MiuixTheme.
    val colors = hyperColors
    Spacer(Modifier.width(6.dp))
    HyperIcon(
        4,
        HyperDimens.chevronSize,
        colors.chevron
    )
}

/**
 * Draws a trailing up/down arrow after an 8dp gap, tinted with colors.chevron. HyperValueRow
 * instead draws its own arrow with a 6dp gap and the onSurfaceVariantActions tint.
 */
@Composable
private fun RowScope.DropdownArrowEnd() {
    val colors = hyperColors
    Spacer(Modifier.width(8.dp))
    HyperArrowUpDown(colors.chevron)
}

/**
 * 左 title + 可选 summary + 右 `value 单位` 文本与上下箭头。
 * 整块 BasicComponent 整行可点击。
 */
@Composable
fun HyperValueRow(
    title: String,
    summary: String?,
    value: String,
    unit: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The unit is joined with a single space only when it is non-empty. For example, value "12"
    // with unit "ms" gives "12 ms", while a null or empty unit gives just "12".
    val valueText = if (unit.isNullOrEmpty()) value else "$value $unit"
    // The value text and the arrow share the onSurfaceVariantActions color, and the text uses the
    // body2 size. onClick and enabled go straight to BasicComponent, so the whole row is the touch
    // target.
    BasicComponent(
        title = title,
        modifier = modifier,
        summary = summary.orEmpty(),
        endActions = {
            Text(
                text = valueText,
                color = MiuixTheme.colorScheme.onSurfaceVariantActions,
                fontSize = MiuixTheme.textStyles.body2.fontSize,
            )
            Spacer(Modifier.width(6.dp))
            HyperArrowUpDown(MiuixTheme.colorScheme.onSurfaceVariantActions)
        },
        onClick = onClick,
        enabled = enabled,
    )
}

/**
 * 二级页入口：包 [ArrowPreference]，右侧可选 [endText]。
 * [onClick] 为 null 时点击不做任何事。
 */
@Composable
fun HyperNavRow(
    title: String,
    summary: String?,
    modifier: Modifier = Modifier,
    iconKind: Int = -1,
    iconTint: Color? = null,
    endText: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // When endText is null or empty, endActions is an empty lambda, so no blank Text is laid out.
    // onClick is wrapped so the preference always receives a non-null lambda; a null callback
    // makes a tap do nothing.
    ArrowPreference(
        title = title,
        modifier = modifier,
        summary = summary.orEmpty(),
        endActions = if (endText.isNullOrEmpty()) {
            {}
        } else {
            { Text(endText, color = MiuixTheme.colorScheme.onSurfaceVariantActions, fontSize = MiuixTheme.textStyles.body2.fontSize) }
        },
        onClick = { onClick?.invoke() },
    )
}

// ============================= 按钮 — primary / secondary =============================

/** 主操作按钮。包 Miuix `ButtonDefaults.buttonColorsPrimary()`。 */
@Composable
fun HyperPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The primary and secondary buttons differ only in which ButtonDefaults color set they use.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColorsPrimary()
    ) {
        // The label is 16sp Medium, the same in both button variants.
        Text(text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/** 辅助操作按钮。包 Miuix `ButtonDefaults.buttonColors()`。 */
@Composable
fun HyperSecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Same structure as HyperPrimaryButton, but uses the library's default (non-primary) colors.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors()
    ) {
        // Uses the same label style as the primary button, so only the color marks the difference.
        Text(text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// ============================= 页面骨架 =============================

/**
 * Miuix 风页面骨架：铺满、背景色、`verticalScroll`，再套 [contentPadding] 与统一横向 padding（[hyperPagePadding]）。
 * 标题由调用方放在 content **内**。
 *
 * @param scrollState 由调用方持有的 [ScrollState]。
 * @param background null → [hyperColors].bg。
 * @param contentPadding content 外层的 padding，默认全 0。
 */
@Composable
fun HyperPage(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    background: Color? = null,
    contentPadding: PaddingValues = PaddingValues(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The background is applied before verticalScroll, so it covers
    // the viewport and does not scroll with the content. Both paddings come after verticalScroll,
    // so they lie inside the scrolled content and move with it. The two paddings add up: for
    // example, contentPadding with 4dp horizontal plus the page padding gives 4dp more than the
    // page padding on each side.
    val colors = hyperColors
    // The side padding is read once per composition and applied after contentPadding.
    val pageHorizontalPadding = hyperPagePadding()
    // Children stack from the top and align to the start. There is no spacing between them, so any
    // gaps must come from the children themselves.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(background ?: colors.bg)
            .verticalScroll(scrollState)
            .padding(contentPadding)
            .padding(horizontal = pageHorizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * 下拉选择行（`OverlayDropdownPreference` wrap）。
 *
 * @param options 选项列表
 * @param selectedIndex 当前选中 index
 * @param onSelect 点了 item 回调，传选中 index
 */
@Composable
fun HyperDropdownRow(
    title: String,
    summary: String?,
    options: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSelect: (Int) -> Unit
) {
    // The row displays whatever selectedIndex the caller passes in. To see a new choice, the
    // caller must store the index given to onSelect and pass it back as selectedIndex.
    OverlayDropdownPreference(
        title = title,
        summary = summary.orEmpty(),
        items = options,
        selectedIndex = selectedIndex,
        onSelectedIndexChange = onSelect,
        enabled = enabled,
        modifier = modifier,
    )
}
