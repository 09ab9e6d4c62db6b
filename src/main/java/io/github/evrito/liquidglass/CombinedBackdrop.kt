/*
 * A backdrop made of two: the glass draws the first, then the second over it. The nav bar's
 * indicator samples the page behind the bar together with the bar's own accent-coloured tabs.
 */
package io.github.evrito.liquidglass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import top.yukonga.miuix.kmp.blur.Backdrop

@Composable
fun rememberCombinedBackdrop(first: Backdrop, second: Backdrop): Backdrop =
    remember(first, second) { CombinedBackdrop(first, second) }

private class CombinedBackdrop(private val first: Backdrop, private val second: Backdrop) : Backdrop {
    override val isCoordinatesDependent: Boolean
        get() = first.isCoordinatesDependent || second.isCoordinatesDependent
    override val offsetResidualX: Float = 0f
    override val offsetResidualY: Float = 0f

    override fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?,
        downscaleFactor: Int,
    ) {
        for (b in arrayOf(first, second)) {
            translate(b.offsetResidualX, b.offsetResidualY) {
                with(b) { drawBackdrop(density, coordinates, layerBlock, downscaleFactor) }
            }
        }
    }
}
