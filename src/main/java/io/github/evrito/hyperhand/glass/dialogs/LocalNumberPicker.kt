package io.github.evrito.hyperhand.glass.dialogs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.distinctUntilChanged
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * A vertical number-picker wheel bound to a closed [range] of [Int] values.
 *
 * @param value Currently selected value; coerced into [range].
 * @param onValueChange Called when the selected value changes. Always receives an
 *   in-range value. With [wrapAround] enabled it may be lower than the current
 *   [value] (wrapping from the last index back to the first).
 * @param modifier Outer modifier.
 * @param enabled When `false`, disables dragging and renders with the disabled colors.
 * @param range The closed range of selectable values. Must not be empty.
 * @param label Maps a value in [range] to its display [String]. Defaults to
 *   [Int.toString].
 * @param visibleItemCount Number of items visible on the wheel. Must be odd and
 *   `>= 3`. The center item is the selected one.
 * @param wrapAround If `true`, the drag range is unbounded and indexes wrap around
 *   [range] modulo its size. If `false`, drags and flings stop at the ends.
 * @param colors Selected/unselected text color pair.
 * @param textStyle Text style used for both selected and unselected items; SemiBold
 *   is applied when it has no font weight.
 * @param itemHeight Height of each wheel row.
 */
@Composable
fun LocalNumberPicker(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    range: IntRange = 0..10,
    label: (Int) -> String = { it.toString() },
    visibleItemCount: Int = 5,
    wrapAround: Boolean = false,
    colors: LocalNumberPickerColors = LocalNumberPickerDefaults.colors(),
    textStyle: TextStyle = MiuixTheme.textStyles.title1,
    itemHeight: Dp = LocalNumberPickerDefaults.ItemHeight,
) {
    require(visibleItemCount % 2 == 1 && visibleItemCount >= 3) {
        "visibleItemCount must be odd and at least 3, but was $visibleItemCount"
    }
    require(!range.isEmpty()) { "range must not be empty" }

    // onDragStopped suspends across recompositions, so it reads the latest callback, not the one
    // captured when the drag began.
    val currentOnValueChange by androidx.compose.runtime.rememberUpdatedState(onValueChange)

    val itemCount = range.last - range.first + 1
    val coercedValue = value.coerceIn(range)
    val currentIndex = coercedValue - range.first
    val halfVisible = visibleItemCount / 2

    val haptic = LocalHapticFeedback.current

    // Wheel offset in rows relative to currentIndex. dragOffset follows the finger;
    // flingAnimatable carries the fling and settle after release. Both are zero at rest.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val flingAnimatable = remember { Animatable(0f) }
    val isDragging = remember { mutableStateOf(false) }
    val isUserScrolling = remember { mutableStateOf(false) }

    val density = LocalDensity.current
    // Rounded to whole pixels. A zero result disables dragging, flinging and drawing.
    val itemHeightPx = with(density) { itemHeight.toPx() }.roundToInt()

    // Continuous wheel position, shared by the item transforms and effectiveIndex.
    val wheelPosition by remember {
        derivedStateOf { dragOffset.floatValue + flingAnimatable.value }
    }

    // External value updates reset a leftover fling offset, unless a drag is in progress.
    LaunchedEffect(coercedValue) {
        // A new value moves the reference index. A leftover fling offset would then be added on
        // top of it. An active drag keeps its offset.
        if (isDragging.value || dragOffset.floatValue != 0f) return@LaunchedEffect
        flingAnimatable.snapTo(0f)
    }

    // Index currently under the center line, wrapped or clamped into the range.
    val effectiveIndex by remember(currentIndex, itemCount, wrapAround) {
        derivedStateOf {
            // Kotlin's % keeps the sign of the dividend, so the extra + itemCount handles
            // negatives. With raw = -1 and itemCount = 10 this gives 9.
            val raw = currentIndex + wheelPosition.roundToInt()
            if (wrapAround) {
                (raw % itemCount + itemCount) % itemCount
            } else {
                raw.coerceIn(0, itemCount - 1)
            }
        }
    }

    // Haptic on every step crossing while the user is scrolling. lastHapticIndex is
    // seeded with the rest position so the initial emission stays silent.
    val lastHapticIndex = remember { mutableIntStateOf(currentIndex) }
    // Keyed like effectiveIndex, so the flow reads the state remembered for the current value.
    LaunchedEffect(currentIndex, itemCount, wrapAround) {
        snapshotFlow { effectiveIndex }
            .distinctUntilChanged()
            .collect { idx ->
                if (idx != lastHapticIndex.intValue) {
                    // Value changes from outside update lastHapticIndex without vibrating.
                    if (isUserScrolling.value) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    lastHapticIndex.intValue = idx
                }
            }
    }

    val height = itemHeight * visibleItemCount

    // Converts pixel deltas into rows; without wrapAround the offset stays within the range.
    val draggableState = androidx.compose.foundation.gestures.rememberDraggableState { dragDelta ->
        if (itemHeightPx > 0) {
            // A downward drag (positive delta) lowers the offset, bringing lower values to the
            // center. With itemHeightPx = 100, a 50 px drag moves the offset by -0.5 rows.
            val newOffset = dragOffset.floatValue - dragDelta / itemHeightPx
            // Without wrapAround the limits are in rows relative to currentIndex. For range 0..10
            // with value 3 they are [-3, 7], so the center can never go past either end.
            dragOffset.floatValue = if (wrapAround) newOffset
                                    else newOffset.coerceIn(
                                        -currentIndex.toFloat(),
                                        (itemCount - 1 - currentIndex).toFloat(),
                                    )
        }
    }

    val currentLabel = label(coercedValue)

    val semanticModifier = modifier
        .fillMaxWidth()
        .height(height)
        .clipToBounds()
        .semantics {
            contentDescription = "$currentLabel, ${range.first} - ${range.last}"
        }

    // Drag handlers are only attached when enabled.
    val dragModifier = if (enabled) {
        Modifier.draggable(
            orientation = Orientation.Vertical,
            state = draggableState,
            onDragStarted = {
                // Stop a running fling and fold its position into the drag offset.
                flingAnimatable.stop()
                dragOffset.floatValue = dragOffset.floatValue + flingAnimatable.value
                flingAnimatable.snapTo(0f)
                isDragging.value = true
                isUserScrolling.value = true
            },
            onDragStopped = stopped@{ velocity ->
                isDragging.value = false
                if (itemHeightPx <= 0) return@stopped

                // Hand the drag offset over to the animatable and fling it in rows.
                val startOffset = dragOffset.floatValue
                dragOffset.floatValue = 0f
                // The offset moves from dragOffset into the animatable, so wheelPosition, their
                // sum, stays where the finger left it.
                flingAnimatable.snapTo(startOffset)
                // Pixel velocity is converted to rows per second with the sign flipped, matching
                // the drag mapping: a downward fling moves toward lower indices.
                val initialVelocity = -velocity / itemHeightPx
                val decay = exponentialDecay<Float>(frictionMultiplier = 2f)
                if (!wrapAround) {
                    // Same limits as the drag clamp. animateDecay stops when it hits one.
                    flingAnimatable.updateBounds(
                        -currentIndex.toFloat(),
                        (itemCount - 1 - currentIndex).toFloat(),
                    )
                }
                flingAnimatable.animateDecay(initialVelocity, decay)
                // Bounds are cleared so a later fling, made after currentIndex changes or
                // wrapAround is switched on, is not clamped to this fling's limits.
                flingAnimatable.updateBounds(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY)

                // Settle on the nearest row.
                val target = flingAnimatable.value.roundToInt().toFloat()
                // A damping ratio of 1 settles without overshooting past the target row.
                flingAnimatable.animateTo(target, spring(dampingRatio = 1f, stiffness = 400f))

                // Commit the settled row.
                val steps = flingAnimatable.value.roundToInt()
                val newIndex = if (wrapAround) {
                    ((currentIndex + steps) % itemCount + itemCount) % itemCount
                } else {
                    (currentIndex + steps).coerceIn(0, itemCount - 1)
                }
                val newValue = range.first + newIndex
                // The callback is skipped when the wheel settles back on the current value.
                if (newValue != coercedValue) currentOnValueChange(newValue)
                isUserScrolling.value = false
                // The committed value now carries the settled steps, so the relative offset goes
                // back to zero.
                flingAnimatable.snapTo(0f)
            }
        )
    } else {
        Modifier
    }

    Box(
        modifier = semanticModifier.then(dragModifier),
        contentAlignment = Alignment.Center
    ) {
        // Nothing is drawn while the row height is zero.
        if (itemHeightPx > 0) {
            // Renders the rows around the continuous position, covering rest, drag
            // and fling with one code path.
            val pos = wheelPosition
            // For pos = 2.3, idx0 is 2 and fracPart is 0.3. fracPart always lies within [-0.5,
            // 0.5].
            val fracPart = pos - pos.roundToInt()
            val idx0 = pos.roundToInt()
            val selectedColor = colors.selectedTextColor(enabled)
            val unselectedColor = colors.unselectedTextColor(enabled)

            // Ensure a SemiBold weight on the effective style once, outside the loop.
            val effectiveStyle = if (textStyle.fontWeight == null) {
                textStyle.copy(fontWeight = FontWeight.SemiBold)
            } else textStyle

            // One extra row on each side is drawn so rows entering at the edges are visible during
            // motion. With 5 visible rows, k runs from -3 to 3.
            for (k in -halfVisible - 1..halfVisible + 1) {
                val sourceIdx = if (wrapAround) {
                    ((currentIndex + k + idx0) % itemCount + itemCount) % itemCount
                } else {
                    val raw = currentIndex + k + idx0
                    // Without wrapAround, positions beyond either end are left empty.
                    if (raw < 0 || raw >= itemCount) continue
                    raw
                }
                // Distance from screen center in rows.
                val d = k - fracPart
                // t is 0 at the center and reaches 1 at halfVisible + 0.5 rows. With 5 visible
                // rows, d = 1 gives t = 0.4, alpha 0.48 and scale 0.92.
                val t = (abs(d) / (halfVisible + 0.5f)).coerceIn(0f, 1f)
                val alph = (1f - t) * (1f - 0.5f * t)
                val scal = 1f - 0.2f * t
                // With fracPart = 0.3, the center row (k = 0) is drawn 0.3 rows above center.
                val ty = itemHeightPx * d
                val tColor = Color(
                    red = androidx.compose.ui.util.lerp(selectedColor.red, unselectedColor.red, t),
                    green = androidx.compose.ui.util.lerp(selectedColor.green, unselectedColor.green, t),
                    blue = androidx.compose.ui.util.lerp(selectedColor.blue, unselectedColor.blue, t),
                    alpha = androidx.compose.ui.util.lerp(selectedColor.alpha, unselectedColor.alpha, t)
                )
                Text(
                    text = label(range.first + sourceIdx),
                    modifier = Modifier.graphicsLayer {
                        alpha = alph
                        scaleX = scal
                        scaleY = scal
                        translationY = ty
                    },
                    color = tColor,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = effectiveStyle
                )
            }
        }
    }
}
