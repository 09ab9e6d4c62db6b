/*
 * Builds page chrome from Miuix pieces: a scaffold whose top bar is either a small bar (plain) or
 * a large bar, optionally blurred over a backdrop, plus two standalone headings. Every composable
 * here takes a collapse fraction, clamps it to 0..1 and turns it into alphas or offsets, so one
 * scroll-derived value can fade the bar in while the in-page heading fades out. Colors always come
 * from hyperColors. The scroll behavior passed in goes to whichever bar is built, so the bar can
 * react to the content's scrolling.
 */
package io.github.evrito.hyperhand

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.rememberTopAppBarState
import top.yukonga.miuix.kmp.blur.Backdrop
import top.yukonga.miuix.kmp.blur.BlendColorEntry
import top.yukonga.miuix.kmp.blur.BlurDefaults
import top.yukonga.miuix.kmp.blur.drawBackdrop
import top.yukonga.miuix.kmp.blur.textureBlurEffect

@Composable
fun HyperScaffold(
    title: String,
    collapse: Float = 0f,
    subtitle: String = "",
    modifier: Modifier = Modifier,
    actionIcon: Int = -1,
    onAction: (() -> Unit)? = null,
    plain: Boolean = false,
    titleAlwaysVisible: Boolean = false,
    backdrop: Backdrop? = null,
    containerColor: Color? = null,
    scrollBehavior: ScrollBehavior = MiuixScrollBehavior(rememberTopAppBarState()),
    content: @Composable (PaddingValues) -> Unit,
){
    val c = hyperColors
    // Clamping keeps every alpha below inside 0..1 even if the caller passes overshoot values from
    // scrolling.
    val c01 = collapse.coerceIn(0f, 1f)
    // Bar background alpha: see-through over a backdrop, fades in near full collapse when plain.
    val barAlpha = when {
        backdrop != null -> 0f
        // The plain bar stays fully transparent until collapse reaches 0.86, then ramps to opaque
        // by 1.0; for example, 0.93 gives (0.07 / 0.14) = 0.5.
        plain -> ((c01 - 0.86f) / 0.14f).coerceIn(0f, 1f)
        else -> 1f
    }
    // The title fades in over collapse 0.35..1.0, so 0.675 gives 0.5. Only the plain
    // SmallTopAppBar uses this value; the large bar handles its own title.
    val titleAlpha = if (titleAlwaysVisible) 1f else ((c01 - 0.35f) / 0.65f).coerceIn(0f, 1f)
    // The blur effect takes pixel radii, so 25.dp is converted with the current screen density.
    val blurRadius = with(LocalDensity.current) { 25.dp.toPx() }
    // Tints the blurred backdrop with the page background at 80% opacity so bar text stays
    // readable over busy content.
    val blurColors = BlurDefaults.blurColors(listOf(BlendColorEntry(c.bg.copy(alpha = 0.8f))))
    val barModifier = if (backdrop != null) {
        // Draws the backdrop blurred behind the bar in a rectangular shape; this only applies when
        // a backdrop is given, matching the zero bar alpha chosen above.
        Modifier.drawBackdrop(
            backdrop,
            { RectangleShape },
            {
                downscaleFactor = 2
                textureBlurEffect(blurRadius, blurRadius, colors = blurColors)
            },
        )
    } else {
        Modifier
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            if (plain) {
                // The action slot is filled only when both an icon index of 0 or more and a
                // callback are supplied; otherwise it gets an empty lambda.
                SmallTopAppBar(
                    title = title,
                    modifier = barModifier,
                    color = c.bg.copy(alpha = barAlpha),
                    titleColor = c.title.copy(alpha = titleAlpha),
                    actions = if (actionIcon >= 0 && onAction != null) {
                        { HyperBarActionIcon(actionIcon, onAction, c.title) }
                    } else {
                        {}
                    },
                    scrollBehavior = scrollBehavior,
                )
            } else {
                // Over a backdrop the large bar is transparent so the blur modifier shows through;
                // otherwise it uses the solid page background.
                TopAppBar(
                    title = title,
                    modifier = barModifier,
                    color = if (backdrop != null) Color.Transparent else c.bg,
                    largeTitle = title,
                    actions = if (actionIcon >= 0 && onAction != null) {
                        { HyperBarActionIcon(actionIcon, onAction, c.title) }
                    } else {
                        {}
                    },
                    scrollBehavior = scrollBehavior,
                )
            }
        },
        containerColor = containerColor ?: c.bg,
        content = content,
    )
}

@Composable
private fun HyperBarActionIcon(actionIcon: Int, onAction: () -> Unit, tint: Color) {
    // The 40dp box gives the 22dp icon a larger centered tap area, with no haptic feedback and no
    // press scaling.
    Box(
        modifier = Modifier.padding(end = 8.dp)
            .size(40.dp)
            .hyperPressable(onAction, haptic = false, pressScale = null),
        contentAlignment = Alignment.Center,
    ) {
        HyperIcon(actionIcon, 22.dp, tint)
    }
}

@Composable
fun HyperLargeTitle(
    title: String,
    subtitle: String,
    collapse: Float,
    topPadding: Dp,
    modifier: Modifier = Modifier,
) {
    val c = hyperColors
    val c01 = collapse.coerceIn(0f, 1f)
    // Nothing to show once the title has collapsed into the bar.
    if (title.isEmpty() || c01 >= 0.99f) return
    // As collapse rises, the block slides up by up to 35% of headerBlock and fades out; at
    // collapse 0.5 it is shifted by 17.5% of headerBlock and has alpha 0.5.
    Column(
        modifier = modifier.fillMaxWidth()
            .padding(top = topPadding)
            .offset(y = -(HyperDimens.headerBlock * c01 * 0.35f))
            .padding(start = HyperDimens.titlePad)
            .graphicsLayer { alpha = 1f - c01 },
    ) {
        HyperTextLabel(title, c.title, HyperText.display, HyperWeight.regular, 40.sp)
        if (subtitle.isNotEmpty()) {
            HyperTextLabel(
                subtitle,
                c.summary,
                HyperText.sum,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

@Composable
fun HyperPageHeading(
    title: String,
    subtitle: String = "",
    modifier: Modifier = Modifier,
    startInset: Dp = 14.dp,
    collapse: Float = 0f,
) {
    val c = hyperColors
    val c01 = collapse.coerceIn(0f, 1f)
    // The alpha drops four times faster than collapse, so the heading is gone by 0.25; at 0.1 it
    // is 0.6. It still keeps its layout space.
    Column(
        modifier = modifier.fillMaxWidth()
            .graphicsLayer { alpha = (1f - c01 * 4f).coerceIn(0f, 1f) }
            .padding(start = startInset, top = 10.dp, bottom = 16.dp),
    ) {
        Text(
            text = title,
            color = c.title,
            fontSize = HyperText.display,
            fontWeight = FontWeight.Normal,
            lineHeight = 40.sp,
        )
        // The subtitle line and its 6dp gap appear only for a non-empty subtitle.
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 6.dp),
                color = c.summary,
                fontSize = HyperText.sum,
                lineHeight = 19.sp,
            )
        }
    }
}
