package io.github.evrito.liquidglass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun springBackOffset(offsetAnimation: Animatable<Float, AnimationVector1D>) {
    // Damping ratio 1 is critical, so the offset settles at 0 without overshoot.
    // Critically damped spring at stiffness 300, so the offset returns without bouncing.
    offsetAnimation.animateTo(0f, spring(1f, 300f, 0.5f))
}
