/*
 * The light that a finger raises on the nav bar's glass: a soft white glow, clipped to the bar's
 * shape, that fades in while the bar is pressed and sits where position() puts it (the bar passes
 * the indicator's centre). modifier draws it over the content; gestureModifier tracks the press.
 */
package io.github.evrito.liquidglass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InteractiveHighlight(
    private val animationScope: CoroutineScope,
    private val shape: Shape,
    private val position: (size: Size, pointer: Offset) -> Offset,
) {
    private val pressAnimation = Animatable(0f)
    private var pointer by mutableStateOf(Offset.Zero)

    val modifier: Modifier = Modifier.drawWithContent {
        drawContent()
        val p = pressAnimation.value
        if (p > 0f) {
            val c = position(size, pointer)
            clipPath(Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithContent)) }) {
                drawCircle(
                    Brush.radialGradient(listOf(Color.White.copy(alpha = 0.25f * p), Color.Transparent), c, size.height),
                    radius = size.height,
                    center = c,
                )
            }
        }
    }

    val gestureModifier: Modifier = Modifier.pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            pointer = down.position
            animationScope.launch { pressAnimation.animateTo(1f, tween(120)) }
            // Positions are read whether or not the drag below consumed them.
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                pointer = change.position
                if (!change.pressed) break
            }
            animationScope.launch { pressAnimation.animateTo(0f, tween(240)) }
        }
    }
}
