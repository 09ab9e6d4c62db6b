/*
 * Shifts a float animation by a drag's horizontal component, snapping without animating.
 */
package io.github.evrito.liquidglass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun applyDragOffset(
    offsetAnimation: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset,
) {
    // Vertical drag is ignored: value 10 plus drag (5, 20) gives 15.
    val newValue = offsetAnimation.value + dragAmount.x
    offsetAnimation.snapTo(newValue)
}
