/*
 * Stand-in for the miuix Compose library's glass highlights (top.yukonga.miuix.kmp.blur.highlight):
 * Highlight, its BloomStroke style, LightSource and LightPosition. drawBackdrop strokes a glass's
 * edge in the style's colour; the lights are kept but not rendered.
 */
package top.yukonga.miuix.kmp.blur.highlight

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** How a highlight is drawn. */
interface HighlightStyle {
    val color: Color
}

/** A glass edge highlight [width] wide at [alpha], drawn in [style]. */
data class Highlight(val width: Dp, val alpha: Float, val style: HighlightStyle)

/** A point in the glass's unit box (z towards the viewer). */
data class LightPosition(val x: Float, val y: Float, val z: Float)

/** A light at [position] of [color] and [intensity]. */
data class LightSource(val position: LightPosition, val color: Color, val intensity: Float)

/** A stroke of [color] lit by two lights, with a halo of [haloRadius]. */
data class BloomStroke(
    override val color: Color,
    val haloRadius: Dp,
    val primaryLight: LightSource,
    val secondaryLight: LightSource,
    val passThrough: Boolean,
) : HighlightStyle
