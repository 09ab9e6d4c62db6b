/*
 * Moves the nav bar's selection indicator: a value in tab units that follows the finger on a stiff
 * spring and settles on a softer one when the selection changes from outside, plus a press
 * progress (0..1) that swells the indicator while a finger is down. Its pointer modifier reports
 * each gesture through the callbacks, which run with this object as receiver so they can read
 * targetValue and call updateValue.
 */
package io.github.evrito.liquidglass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DampedDragAnimation(
    private val animationScope: CoroutineScope,
    initialValue: Float,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val visibilityThreshold: Float,
    private val initialScale: Float,
    private val pressedScale: Float,
    private val canDrag: (Offset) -> Boolean,
    private val onDragStarted: DampedDragAnimation.(Offset) -> Unit,
    private val onDragStopped: DampedDragAnimation.() -> Unit,
    private val onDragCancelled: DampedDragAnimation.() -> Unit,
    private val onDrag: DampedDragAnimation.(IntSize, Offset) -> Unit,
) {
    private val valueAnimation = Animatable(initialValue, visibilityThreshold)
    private val pressAnimation = Animatable(0f, 0.001f)

    /** Where the indicator is now, in tab units. */
    val value: Float get() = valueAnimation.value
    /** Where it is heading, inside valueRange. */
    var targetValue by mutableFloatStateOf(initialValue)
        private set
    /** True while the value follows animateToValue/snapToValue rather than the finger. */
    var isExternallyDriven by mutableStateOf(false)
        private set
    /** Tabs per second. */
    val velocity: Float get() = valueAnimation.velocity
    val pressProgress: Float get() = pressAnimation.value
    val scaleX: Float get() = lerp(initialScale, pressedScale, pressProgress)
    val scaleY: Float get() = lerp(initialScale, pressedScale, pressProgress)

    /** Follows the finger. */
    fun updateValue(value: Float) {
        isExternallyDriven = false
        moveTo(value, spring(1f, 1000f, visibilityThreshold))
    }

    /** Settles on a selection made elsewhere (a tap, the pager). */
    fun animateToValue(value: Float) {
        isExternallyDriven = true
        moveTo(value, spring(0.7f, 380f, visibilityThreshold))
    }

    fun snapToValue(value: Float) {
        isExternallyDriven = true
        targetValue = value.coerceIn(valueRange)
        animationScope.launch { valueAnimation.snapTo(targetValue) }
    }

    private fun moveTo(value: Float, spec: AnimationSpec<Float>) {
        targetValue = value.coerceIn(valueRange)
        animationScope.launch { valueAnimation.animateTo(targetValue, spec) }
    }

    private fun press(down: Boolean) {
        animationScope.launch { pressAnimation.animateTo(if (down) 1f else 0f, spring(1f, 600f, 0.001f)) }
    }

    /**
     * A touch that canDrag accepts starts a gesture: a lift without moving is a tap, which stops
     * the drag where it started; a pointer that goes away cancels it.
     */
    val modifier: Modifier = Modifier.pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            if (!canDrag(down.position)) return@awaitEachGesture
            press(true)
            onDragStarted(down.position)
            var lifted = false
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (change.changedToUpIgnoreConsumed()) { lifted = true; break }
                val delta = change.positionChange()
                if (delta != Offset.Zero) {
                    change.consume()
                    onDrag(size, delta)
                }
            }
            press(false)
            if (lifted) onDragStopped() else onDragCancelled()
        }
    }
}
