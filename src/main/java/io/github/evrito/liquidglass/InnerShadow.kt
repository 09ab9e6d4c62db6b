/*
 * An inner shadow whose values are read again at each draw, so it can follow an animation (the
 * nav bar's pressed indicator). Drawn by Compose UI's own innerShadow.
 */
package io.github.evrito.liquidglass

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.innerShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

class InnerShadow(val radius: Dp, val color: Color, val alpha: Float)

fun Modifier.innerShadow(shape: Shape, shadow: () -> InnerShadow): Modifier =
    innerShadow(shape, block = {
        val s = shadow()
        radius = s.radius.toPx()
        color = s.color
        alpha = s.alpha
    })
