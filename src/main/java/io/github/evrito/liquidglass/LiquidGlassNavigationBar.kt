/*
 * Draws a floating bottom tab bar with a sliding selection indicator. When a backdrop is supplied
 * it blurs and lenses that backdrop; otherwise it falls back to flat tinted backgrounds. A
 * DampedDragAnimation holds a fractional tab index, and that value drives the indicator's
 * translation, the interactive highlight's centre and the press scaling. Drags, accessibility
 * clicks and the Enter key all commit into currentIndex, and they report through onItemClick only
 * when the index actually changes. A LaunchedEffect mirrors an external position or selectedIndex
 * into the animation except while a drag is running. Tab width and bar width are measured on the
 * glass Row and shared as float state; while they are still zero, no indicator is drawn.
 */
package io.github.evrito.liquidglass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.NavigationItem
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.blur.Backdrop
import top.yukonga.miuix.kmp.blur.blur
import top.yukonga.miuix.kmp.blur.drawBackdrop
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.blur.highlight.BloomStroke
import top.yukonga.miuix.kmp.blur.highlight.Highlight
import top.yukonga.miuix.kmp.blur.highlight.LightPosition
import top.yukonga.miuix.kmp.blur.highlight.LightSource
import top.yukonga.miuix.kmp.blur.sensor.rememberDeviceTilt
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch

/**
 * Holds a lambda instead of a plain Float so that graphicsLayer blocks can read the scale at layer
 * time. The default returns 1; the hidden accent copy of the tabs provides a press-driven value
 * between 1 and 1.2.
 */
private val LocalIosTabScale = staticCompositionLocalOf { { 1f } }
/**
 * Caps the bar at this width per tab plus 8dp for the 4dp padding on each side, so four tabs give
 * at most 312dp.
 */
private val IosTabMaxTabWidth = 76.dp

// Default specular for the bottom-nav selection indicator.
private val iosIndicatorSpecular =
    Highlight(
        1.dp,
        1f,
        BloomStroke(
            Color.White.copy(0.12f),
            haloRadius = 2.dp,
            primaryLight =
                LightSource(
                    position = LightPosition(0.5f, -0.3f, -0.05f),
                    color = Color.White,
                    intensity = 1.0f,
                ),
            secondaryLight =
                LightSource(
                    position = LightPosition(0.5f, 0.8f, -0.5f),
                    color = Color.White,
                    intensity = 0.4f,
                ),
            passThrough = true,
        ),
    )

// Gravity direction from the device tilt, quantized to 3° steps. Falls back to -π/2 (straight down)
// when the tilt vector is too small.
private const val GRAVITY_ANGLE_STEP_RAD = 0.05235988f
/**
 * Compared against gx² + gy², so the tilt vector must be longer than 0.1 before its direction is
 * trusted.
 */
private const val GRAVITY_DIR_THRESHOLD_SQ = 0.01f
/**
 * Centre of the circle on which rememberGravityRotatedHighlight moves the primary light, in
 * LightPosition coordinates.
 */
private const val LIGHT_REF_X = 0.5f
private const val LIGHT_REF_Y = 0.7f

/**
 * Wrapping the angle in derivedStateOf means readers are invalidated only when the quantized angle
 * changes, not on every tilt sample that rounds to the same step.
 */
@Composable
private fun rememberQuantizedGravityAngle(): State<Float> {
    val tilt = rememberDeviceTilt(0f)
    return remember(tilt) {
        derivedStateOf {
            val gx = tilt.value.gravityX
            val gy = tilt.value.gravityY
            if (gx * gx + gy * gy > GRAVITY_DIR_THRESHOLD_SQ) {
                // atan2 gives an angle in (-π, π]; rounding to the nearest step turns a raw 0.1
                // rad into 0.1 / 0.05236 ≈ 1.91, which becomes 2 steps, or about 0.1047 rad.
                val raw = atan2(gy, gx)
                (raw / GRAVITY_ANGLE_STEP_RAD).roundToInt() * GRAVITY_ANGLE_STEP_RAD
            } else {
                -PI.toFloat() / 2f
            }
        }
    }
}

// Moves the primary light of a BloomStroke highlight on a unit circle around (LIGHT_REF_X, LIGHT_REF_Y),
// following the gravity angle plus extraDegrees.
@Composable
private fun rememberGravityRotatedHighlight(
    base: Highlight,
    extraDegrees: Float,
): State<Highlight> {
    // Gives every highlight built from the same base the same gravity angle, so the light only
    // moves in 3° jumps.
    val angle = rememberQuantizedGravityAngle()
    return remember(angle, base, extraDegrees) {
        derivedStateOf {
            // Requires base.style to be a BloomStroke; any other style throws a ClassCastException
            // here.
            val bloom = base.style as BloomStroke
            val currentLight = bloom.primaryLight
            val extraRad = (extraDegrees * PI / 180.0).toFloat()
            // With the fallback angle -π/2 and extraDegrees -45, a is -3π/4, and the light lands
            // at (0.5 − 0.707, 0.7 − 0.707) ≈ (-0.207, -0.007) with the original z.
            val a = angle.value + extraRad
            val rotatedLight =
                currentLight.copy(
                    position =
                        LightPosition(
                            LIGHT_REF_X + cos(a),
                            LIGHT_REF_Y + sin(a),
                            currentLight.position.z,
                        ),
                )
            // Only the primary light is replaced; the secondary light, halo and the other style
            // fields are carried over by copy.
            base.copy(style = bloom.copy(primaryLight = rotatedLight))
        }
    }
}

/**
 * An iOS-style liquid glass bottom tab bar.
 *
 * `items[i]` is a [NavigationItem] (label + icon); `selectedIndex` is the current tab;
 * `onItemClick` is called with the activated tab index. `backdrop` is the backdrop the glass
 * samples; without one the bar is drawn on a plain background. `bottomPadding`, when given,
 * replaces nav-bar-inset + 8dp.
 */
@Composable
fun IosLiquidGlassNavigationBar(
    items: List<NavigationItem>,
    selectedIndex: Int,
    onItemClick: (Int) -> Unit,
    backdrop: Backdrop?,
    modifier: Modifier = Modifier,
    position: Float? = null,
    bottomPadding: Dp? = null,
    redrawSignal: Int = 0,
) {
    val colorScheme = MiuixTheme.colorScheme
    // Treats the theme as dark when the background luminance is below one half; this choice sets
    // the shadow strength and the colour of the indicator wash.
    val isDark = colorScheme.background.luminance() < 0.5f
    val hasBackdrop = backdrop != null

    val containerShape = remember { CircleShape }
    val brightTint = colorScheme.primary
    val contentColor = colorScheme.onSurface
    val baseTint = colorScheme.surfaceContainer
    // With a backdrop the container is drawn at 40% alpha, so the blurred backdrop shows through
    // the bar.
    val containerColor = if (hasBackdrop) baseTint.copy(alpha = 0.4f) else baseTint

    // Records the hidden accent copy of the tabs, which is then combined with the caller's
    // backdrop for the indicator lens.
    val outerBackdrop = rememberLayerBackdrop()
    val density = LocalDensity.current
    val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
    val scope = rememberCoroutineScope()
    val tabsCount = items.size

    // Both widths are in pixels and are written by onSizeChanged on the glass Row; they stay at
    // zero until the first layout.
    val tabWidthState = remember { mutableFloatStateOf(0f) }
    val totalWidthState = remember { mutableFloatStateOf(0f) }
    // Accumulates raw drag pixels. It is snapped while dragging and animated back to 0 when a drag
    // stops or is cancelled.
    val offsetAnimationTarget = remember { Animatable(0f) }
    // Upper bound in pixels for how far the whole bar may shift while dragging.
    val rippleSpacePx = with(density) { 4.dp.toPx() }

    // Horizontal shift of the whole bar while dragging, eased and capped at rippleSpacePx.
    val offsetFromTarget =
        remember(rippleSpacePx) {
            derivedStateOf {
                if (totalWidthState.floatValue == 0f) {
                    0f
                } else {
                    val offset = offsetAnimationTarget.value
                    val maxOffset = totalWidthState.floatValue
                    // A drag of half the bar width gives ratio 0.5, so the shift is rippleSpacePx
                    // × EaseOut(0.5) in the drag's direction; drags longer than the whole width
                    // are clamped to ratio ±1, which is the full rippleSpacePx.
                    val ratio = (offset / maxOffset).coerceIn(-1f, 1f)
                    rippleSpacePx * ratio.sign * EaseOut.transform(abs(ratio))
                }
            }
        }
    // The committed whole tab index, kept apart from the animated fractional value; onItemClick
    // fires only when this changes.
    val currentIndex = remember { mutableIntStateOf(selectedIndex) }
    // True from drag start until the launched reset after a stop or cancel; while it is true,
    // external updates are ignored.
    val isSelfGesturing = remember { mutableStateOf(false) }
    // The remembered animation callbacks outlive recompositions, so they call through this holder
    // to reach the newest lambda.
    val latestOnItemClick = rememberUpdatedState(onItemClick)

    // Tab index under the given x position inside the bar.
    fun indexAt(x: Float): Int {
        val tabWidth = tabWidthState.floatValue
        // Before the first measurement there is no tab geometry, so the committed index is
        // returned.
        if (tabWidth == 0f) return currentIndex.intValue
        val padding = with(density) { 4.dp.toPx() }
        // Mirrors x in right-to-left layouts, so positions are always counted from the start edge.
        val position = if (isLtr) x else totalWidthState.floatValue - x
        // Skips the 4dp bar padding. At density 1 with a 300px bar and 4 tabs (tab width 73), x =
        // 150 gives (150 − 4) / 73 ≈ 2.0, which is tab 2. Requires at least one item, because
        // coerceIn with a maximum below its minimum throws.
        return ((position - padding) / tabWidth).toInt().coerceIn(0, tabsCount - 1)
    }

    val animationState =
        remember(scope, tabsCount, density, isLtr) {
            // Rebuilt when scope, tab count, density or direction changes, and restarts from the
            // current selectedIndex. canDrag accepts only gestures whose x lies inside the
            // measured bar.
            DampedDragAnimation(
                animationScope = scope,
                initialValue = selectedIndex.toFloat(),
                valueRange = 0f..(tabsCount - 1).toFloat(),
                visibilityThreshold = 0.001f,
                initialScale = 1f,
                pressedScale = 1.3928572f,
                canDrag = { offset ->
                    val maxOffset = totalWidthState.floatValue
                    offset.x in 0f..maxOffset
                },
                onDragStarted = { offset ->
                    isSelfGesturing.value = true
                    updateValue(indexAt(offset.x).toFloat())
                },
                onDragStopped = {
                    val index = targetValue.roundToInt().coerceIn(0, tabsCount - 1)
                    if (currentIndex.intValue != index) {
                        // Rounds the released fractional index to the nearest tab, so a target of
                        // 1.6 commits tab 2. The callback fires only when the tab differs from the
                        // committed one.
                        currentIndex.intValue = index
                        latestOnItemClick.value(index)
                    }
                    if (isExternallyDriven || targetValue != index.toFloat()) {
                        // Settles the value on the whole index unless it already sits exactly
                        // there and is not externally driven. Afterwards the bar offset eases back
                        // to 0 and the gesturing flag is cleared in a launched coroutine, which
                        // re-enables external syncing.
                        updateValue(index.toFloat())
                    }
                    scope.launch { offsetAnimationTarget.animateTo(0f) }
                    scope.launch { isSelfGesturing.value = false }
                },
                onDragCancelled = {
                    updateValue(currentIndex.intValue.toFloat())
                    scope.launch { offsetAnimationTarget.animateTo(0f) }
                    scope.launch { isSelfGesturing.value = false }
                },
                onDrag = { size, dragAmount ->
                    if (tabWidthState.floatValue > 0f && dragAmount.x != 0f) {
                        // Converts pixels to tab units: a 36.5px drag over 73px tabs moves the
                        // target by 0.5. In right-to-left layouts the sign flips, so a leftward
                        // drag advances the index.
                        val dragDeltaIndexRatio =
                            dragAmount.x / tabWidthState.floatValue * if (isLtr) 1f else -1f
                        val newTarget = (targetValue + dragDeltaIndexRatio).coerceIn(0f, (tabsCount - 1).toFloat())
                        updateValue(newTarget)
                        scope.launch {
                            // The visual offset keeps the raw, unflipped pixels, because it
                            // follows the finger on screen rather than the index direction.
                            offsetAnimationTarget.snapTo(offsetAnimationTarget.value + dragAmount.x)
                        }
                    }
                },
            )
        }
    // The LaunchedEffect is keyed only on animationState, so these holders let the running
    // snapshotFlow see new parameter values without restarting it.
    val latestPosition by rememberUpdatedState(position)
    val latestSelectedIndex by rememberUpdatedState(selectedIndex)

    // Follow external position / selection changes unless the user is dragging the indicator.
    LaunchedEffect(animationState) {
        // Emits whenever any of the three values changes. Because gesturing becomes false after a
        // drag, the triple emits again then, and a pending external value is applied at that
        // point.
        snapshotFlow { Triple(latestPosition, latestSelectedIndex, isSelfGesturing.value) }
            .collect { (externalPosition, selected, gesturing) ->
                if (gesturing) return@collect
                // An external position wins and is set directly without animation; currentIndex is
                // left untouched.
                if (externalPosition != null) {
                    animationState.updateValue(externalPosition)
                } else if (selected != currentIndex.intValue) {
                    currentIndex.intValue = selected
                    animationState.animateToValue(selected.toFloat())
                }
            }
    }

    val interactiveHighlight =
        remember(scope, isLtr, animationState) {
            // Centres the highlight on the indicator at (value + 0.5) × tabWidth, mirrored from
            // the right edge in right-to-left layouts, plus the drag shift. Value 1 with 73px tabs
            // gives 109.5px.
            InteractiveHighlight(
                animationScope = scope,
                shape = containerShape,
                position = { size, _ ->
                    val tabWidth = tabWidthState.floatValue
                    Offset(
                        if (isLtr) {
                            (animationState.value + 0.5f) * tabWidth
                        } else {
                            size.width - (animationState.value + 0.5f) * tabWidth
                        } + offsetFromTarget.value,
                        size.height / 2f,
                    )
                },
            )
        }

    // Both highlights rotate the same base, offset by -45° for the bar and +90° for the indicator,
    // so their lights fall in different places for the same tilt.
    val barHighlight = rememberGravityRotatedHighlight(iosIndicatorSpecular, -45f)
    val indicatorHighlight = rememberGravityRotatedHighlight(iosIndicatorSpecular, 90f)
    // The indicator lens samples the caller's backdrop together with outerBackdrop, so the
    // accent-coloured tabs appear inside it.
    val contentBackdrop =
        if (backdrop != null) {
            rememberCombinedBackdrop(backdrop, outerBackdrop)
        } else {
            null
        }
    val insetsBottom =
        WindowInsets.navigationBars.only(WindowInsetsSides.Bottom).asPaddingValues().calculateBottomPadding()
    // An explicit bottomPadding wins. Otherwise a 24dp navigation inset becomes 32dp, and a zero
    // inset falls back to 36dp.
    val barBottomPadding = bottomPadding ?: if (insetsBottom != 0.dp) insetsBottom + 8.dp else 36.dp

    // Shared by the accessibility click and the Enter key. The animation runs even when the tab is
    // already committed, which pulls a partly moved indicator back to it.
    fun activateTab(index: Int) {
        if (currentIndex.intValue != index) {
            currentIndex.intValue = index
            latestOnItemClick.value(index)
        }
        animationState.animateToValue(index.toFloat())
    }

    // Composed into the glass Row, into the hidden accent copy when there is a backdrop, and into
    // the accent copy inside the fallback indicator. Each copy takes its colour and scale from the
    // locals around it, and only the first copy keeps its semantics.
    val tabsContent: @Composable RowScope.() -> Unit = {
        val tabIconScale = LocalIosTabScale.current
        items.forEachIndexed { i, item ->
            Column(
                modifier =
                    Modifier
                        .semantics(mergeDescendants = true) {
                            // Reports the committed tab, not the tab the animated indicator
                            // happens to be passing over.
                            selected = i == currentIndex.intValue
                            role = Role.Tab
                            // Returning true marks the accessibility action as handled.
                            onClick {
                                activateTab(i)
                                true
                            }
                        }.onKeyEvent { event ->
                            if (event.type == KeyEventType.KeyUp && event.key == Key.Enter) {
                                activateTab(i)
                                true
                            } else {
                                false
                            }
                        }.focusable()
                        .weight(1f)
                        .fillMaxHeight()
                        .graphicsLayer {
                            // Reading the scale inside the layer block means press changes redraw
                            // the layer without recomposing the tab.
                            val scale = tabIconScale()
                            scaleX = scale
                            scaleY = scale
                        },
                verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // No description is needed here, since the merged semantics of the Column already
                // carry the label text.
                Icon(
                    imageVector = item.icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
                Text(
                    text = item.label,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Stacks the glass bar, the hidden accent copy and the indicator at the start edge, in
        // that order, so each later child draws over the earlier ones.
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(start = 24.dp, end = 24.dp, bottom = barBottomPadding)
                    .widthIn(max = IosTabMaxTabWidth * tabsCount + 8.dp)
                    .fillMaxWidth(),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Glass container with the tabs.
            CompositionLocalProvider(
                LocalContentColor provides contentColor,
            ) {
                // onSizeChanged comes before height and padding, so it measures the full 64dp bar
                // including its 4dp padding. The modifier order also makes the shadow, backdrop
                // and gesture handling cover that whole area.
                Row(
                    Modifier
                        .selectableGroup()
                        .onSizeChanged { size ->
                            totalWidthState.floatValue = size.width.toFloat()
                            // Removes the 8dp of horizontal padding before dividing: at density 1,
                            // a 300px bar with 4 tabs gives 73px per tab. The result is clamped at
                            // zero for very narrow bars.
                            tabWidthState.floatValue =
                                ((totalWidthState.floatValue - with(density) { 8.dp.toPx() }) / tabsCount)
                                    .coerceAtLeast(0f)
                        }.graphicsLayer { translationX = offsetFromTarget.value }
                        .dropShadow(
                            containerShape,
                            Shadow(
                                radius = 10.dp,
                                color = Color.Black,
                                alpha = if (isDark) 0.2f else 0.1f,
                            ),
                        ).then(
                            if (backdrop != null) {
                                // While pressed, the layer grows by about 16dp overall: at
                                // pressProgress 1 on a 300px bar the scale is 1 + 16/300 ≈ 1.053.
                                // Sampling padding is raised to at least 40dp.
                                Modifier.drawBackdrop(
                                    backdrop = backdrop,
                                    shape = { containerShape },
                                    effects = {
                                        padding = max(padding, 40.dp.toPx())
                                        vibrancy()
                                        blur(4.dp.toPx(), 4.dp.toPx())
                                        lens(24.dp.toPx(), 24.dp.toPx())
                                    },
                                    highlight = { barHighlight.value.copy(alpha = 0.75f) },
                                    layerBlock = {
                                        // Read so the block is rebuilt when redrawSignal changes.
                                        redrawSignal
                                        val width = size.width.coerceAtLeast(1f)
                                        val scale = lerp(1f, 16.dp.toPx() / width + 1f, animationState.pressProgress)
                                        scaleX = scale
                                        scaleY = scale
                                    },
                                    onDrawSurface = { drawRect(containerColor) },
                                )
                            } else {
                                // Without a backdrop the bar is an opaque surfaceContainer pill.
                                Modifier.background(containerColor, containerShape)
                            },
                        ).then(
                            if (hasBackdrop) {
                                // The highlight and its gestures are attached only when there is
                                // glass to light, while animationState.modifier is attached in
                                // both cases.
                                interactiveHighlight.modifier.then(interactiveHighlight.gestureModifier)
                            } else {
                                Modifier
                            },
                        ).then(animationState.modifier)
                        .height(64.dp)
                        .padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Visible tabs in onSurface colour at the default scale of 1.
                    tabsContent()
                }
            }

            // Invisible copy of the tabs in the accent color, captured into outerBackdrop for the indicator lens.
            if (backdrop != null) {
                // The scale grows from 1 to 1.2 with press, and the content colour is the primary
                // accent.
                CompositionLocalProvider(
                    LocalIosTabScale provides { lerp(1f, 1.2f, animationState.pressProgress) },
                    LocalContentColor provides brightTint,
                ) {
                    // A height of 56dp and horizontal-only 4dp padding match the glass bar's inner
                    // area (64dp − 2 × 4dp), so this copy lines up over the visible tabs. It takes
                    // the highlight modifier but no gesture modifier.
                    Row(
                        Modifier
                            .clearAndSetSemantics {}
                            .alpha(0f)
                            .layerBackdrop(outerBackdrop)
                            .graphicsLayer { translationX = offsetFromTarget.value }
                            .drawBackdrop(
                                backdrop = backdrop,
                                shape = { containerShape },
                                effects = {
                                    // Read so the effects are rebuilt when redrawSignal changes.
                                    redrawSignal
                                    padding = max(padding, 40.dp.toPx())
                                    vibrancy()
                                    blur(4.dp.toPx(), 4.dp.toPx())
                                    lens(24.dp.toPx(), 24.dp.toPx())
                                },
                                onDrawSurface = { drawRect(containerColor) },
                            ).then(interactiveHighlight.modifier)
                            .height(56.dp)
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Its semantics are cleared, so screen readers see each tab only once.
                        tabsContent()
                    }
                }
            }

            // Selection indicator.
            if (tabWidthState.floatValue > 0f) {
                // The indicator is exactly one tab wide and is drawn only after the bar has been
                // measured.
                val indicatorWidth = with(density) { tabWidthState.floatValue.toDp() }
                if (hasBackdrop && contentBackdrop != null) {
                    // Lens strength, highlight alpha and inner shadow all scale with
                    // pressProgress, so at rest the indicator is a flat 10% wash. In the layer
                    // block, velocity / 10 = 0.4 is clamped to 0.2 for width, giving scaleX ×
                    // 1.25, while height gets scaleY × 0.9.
                    Box(
                        Modifier
                            .padding(horizontal = 4.dp)
                            .graphicsLayer {
                                val x = animationState.value * tabWidthState.floatValue
                                // Start alignment plus 4dp padding puts value 0 over the first
                                // tab; value 2.5 with 73px tabs translates 182.5px. The value is
                                // negated in right-to-left layouts, where the start edge is on the
                                // right.
                                translationX = (if (isLtr) x else -x) + offsetFromTarget.value
                            }.drawBackdrop(
                                backdrop = contentBackdrop,
                                shape = { containerShape },
                                effects = {
                                    // Read so the effects are rebuilt when redrawSignal changes.
                                    redrawSignal
                                    padding = max(padding, 40.dp.toPx())
                                    val pressProgress = animationState.pressProgress
                                    lens(10.dp.toPx() * pressProgress, 14.dp.toPx() * pressProgress, true, 0.5f)
                                },
                                highlight = {
                                    indicatorHighlight.value.copy(alpha = animationState.pressProgress)
                                },
                                layerBlock = {
                                    scaleX = animationState.scaleX
                                    scaleY = animationState.scaleY
                                    // Stretch along the drag direction with velocity.
                                    val velocity = animationState.velocity / 10f
                                    scaleX /= 1f - (velocity * 0.75f).coerceIn(-0.2f, 0.2f)
                                    scaleY *= 1f - (velocity * 0.25f).coerceIn(-0.2f, 0.2f)
                                },
                                onDrawSurface = {
                                    val pressProgress = animationState.pressProgress
                                    drawRect(
                                        (if (isDark) Color.White else Color.Black).copy(0.1f),
                                        alpha = 1f - pressProgress,
                                    )
                                    drawRect(Color.Black.copy(alpha = pressProgress * 0.03f))
                                },
                            ).innerShadow(containerShape) {
                                // At rest the radius and alpha are both zero, so the inner shadow
                                // appears only while pressed.
                                InnerShadow(
                                    radius = 8.dp * animationState.pressProgress,
                                    color = Color.Black.copy(0.15f),
                                    alpha = animationState.pressProgress,
                                )
                            }.height(56.dp)
                            .width(indicatorWidth),
                    )
                } else {
                    // Fallback indicator: a 15% accent pill that is clipped, so it works as a
                    // window onto a full row of accent tabs.
                    Box(
                        Modifier
                            .padding(horizontal = 4.dp)
                            .graphicsLayer {
                                val x = animationState.value * tabWidthState.floatValue
                                // Matches the glass bar's own drag shift, so the pill moves
                                // together with the bar.
                                translationX = (if (isLtr) x else -x) + offsetFromTarget.value
                            }.clip(containerShape)
                            .background(brightTint.copy(alpha = 0.15f), containerShape)
                            .height(56.dp)
                            .width(indicatorWidth),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Full-width accent copy of the tabs, shifted back so it lines up with the bar.
                        CompositionLocalProvider(
                            LocalContentColor provides brightTint,
                        ) {
                            // wrapContentWidth with unbounded lets the Row be wider than the pill,
                            // and requiredWidth gives it the bar's content width (total − 8dp);
                            // the clip then shows only the slice under the pill.
                            Row(
                                Modifier
                                    .clearAndSetSemantics {}
                                    .wrapContentWidth(Alignment.Start, unbounded = true)
                                    .requiredWidth(
                                        with(density) { (totalWidthState.floatValue - 8.dp.toPx()).toDp() },
                                    ).height(56.dp)
                                    .graphicsLayer {
                                        val x = animationState.value * tabWidthState.floatValue
                                        // Cancels the pill's index translation: at value 1 with
                                        // 73px tabs the pill moves +73 and this row −73, so the
                                        // accent tabs stay fixed relative to the bar while the
                                        // window slides.
                                        translationX = if (isLtr) -x else x
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // An accent-coloured copy with its semantics cleared; it is the
                                // only accent copy composed when there is no backdrop.
                                tabsContent()
                            }
                        }
                    }
                }
            }
        }
    }
}
