/*
 * Produces a Compose rounded-rectangle outline whose four corners are cubic Bézier curves rather
 * than circular arcs. The corner size is the radius converted to pixels, multiplied by extension
 * and clamped to half the shorter side. A zero-sized box or a non-positive corner falls back to a
 * plain rectangle.
 */
package io.github.evrito.hyperhand

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.max
import kotlin.math.min

/** squircle形状（圆角方块状） */
class SquircleShape(private val radius: Dp, private val extension: Float = 1.1f) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { radius.toPx() }
        // Returns before any radius math when either dimension is zero or negative.
        if (size.width <= 0f || size.height <= 0f) return Outline.Rectangle(Rect(Offset.Zero, size))
        val maxR = min(size.width, size.height) * 0.5f
        // Example: 20dp at density 2 gives 40px, and 40 × 1.1 = 44. On a 60×200 box maxR is 30, so
        // cr becomes 30.
        val cr = min((max(0f, r) * extension), maxR)
        if (cr <= 0f) return Outline.Rectangle(Rect(Offset.Zero, size))

        val w = size.width
        val h = size.height
        // Each corner curve starts and ends cr from the corner, and its control points sit k from
        // the corner along each edge. For cr = 44, k ≈ 15.7.
        val k = 0.357f * cr
        val path = Path().apply {
            moveTo(cr, 0f)
            lineTo(w - cr, 0f)
            cubicTo(w - k, 0f, w, k, w, cr)
            lineTo(w, h - cr)
            cubicTo(w, h - k, w - k, h, w - cr, h)
            lineTo(cr, h)
            cubicTo(k, h, 0f, h - k, 0f, h - cr)
            lineTo(0f, cr)
            cubicTo(0f, k, k, 0f, cr, 0f)
            close()
        }
        return Outline.Generic(path)
    }
}
