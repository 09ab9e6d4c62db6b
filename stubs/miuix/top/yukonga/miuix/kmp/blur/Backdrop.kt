/*
 * Stand-in for the miuix Compose library's backdrop blur (top.yukonga.miuix.kmp.blur): Backdrop,
 * LayerBackdrop, the effect scope and its effects, blend colours, drawBackdrop and textureBlur.
 * Blurring is rendering, so this is a plain stand-in: content draws normally, a glass draws what
 * its Backdrop itself draws (a LayerBackdrop draws nothing), the tint colours its effects name and
 * its onDrawSurface, all inside its shape; the blur, colour and texture effects are not applied.
 */
package top.yukonga.miuix.kmp.blur

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import top.yukonga.miuix.kmp.blur.highlight.Highlight

/** Something a glass shows through itself. */
interface Backdrop {
    /** Whether [drawBackdrop] needs the glass's coordinates. */
    val isCoordinatesDependent: Boolean
    /** Offset the glass adds before drawing the backdrop. */
    val offsetResidualX: Float
    val offsetResidualY: Float

    /** Draws the backdrop behind a glass laid out at [coordinates]. */
    fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?,
        downscaleFactor: Int,
    )
}

/** The backdrop a layout marks with [layerBackdrop]; it draws nothing into the glass. */
class LayerBackdrop internal constructor() : Backdrop {
    override val isCoordinatesDependent: Boolean = false
    override val offsetResidualX: Float = 0f
    override val offsetResidualY: Float = 0f

    override fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?,
        downscaleFactor: Int,
    ) = Unit
}

/** A [LayerBackdrop]; [onDraw] is how the marked layout would be recorded for blurring. */
@Composable
fun rememberLayerBackdrop(onDraw: ContentDrawScope.() -> Unit = { drawContent() }): LayerBackdrop =
    remember { LayerBackdrop() }

/** Marks this layout as [backdrop]'s source; it draws normally. */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = this

/** How a blend colour mixes into the blur. */
enum class BlurBlendMode { ColorDodge, LinearLight, Lab, ColorBurn }

/** A colour laid over the blur; without a [mode] it lies plainly over it. */
class BlendColorEntry(val color: Color, val mode: BlurBlendMode? = null)

/** The blend colours of a blur. */
class BlurColors(val entries: List<BlendColorEntry>)

object BlurDefaults {
    fun blurColors(entries: List<BlendColorEntry>): BlurColors = BlurColors(entries)
}

/**
 * What a glass's effects block sets: the sampling [padding] and [downscaleFactor], and the tint
 * colours its effects add.
 */
class BackdropEffectScope internal constructor(density: Density) : Density by density {
    var padding: Float = 0f
    var downscaleFactor: Int = 1
    internal val tints = mutableListOf<BlendColorEntry>()
}

/** Blurs the backdrop; not applied. */
fun BackdropEffectScope.blur(radiusX: Float, radiusY: Float) = Unit

/** Adjusts the backdrop's colours; not applied. */
fun BackdropEffectScope.colorControls(brightness: Float, contrast: Float, saturation: Float) = Unit

/** A textured blur; its [colors] tint the glass. */
fun BackdropEffectScope.textureBlurEffect(radiusX: Float, radiusY: Float, colors: BlurColors) {
    tints += colors.entries
}

/**
 * Draws this layout as glass over [backdrop]: inside [shape] go what the backdrop draws, the tints
 * of [effects] and [onDrawSurface]; [highlight] strokes the shape's edge; [layerBlock] transforms
 * the whole glass; the content is drawn on top.
 */
fun Modifier.drawBackdrop(
    backdrop: Backdrop,
    shape: () -> Shape,
    effects: BackdropEffectScope.() -> Unit,
    highlight: (() -> Highlight?)? = null,
    layerBlock: (GraphicsLayerScope.() -> Unit)? = null,
    onDrawSurface: (DrawScope.() -> Unit)? = null,
): Modifier = composed {
    val coordinates = remember { arrayOfNulls<LayoutCoordinates>(1) }
    this
        .then(if (layerBlock != null) Modifier.graphicsLayer(layerBlock) else Modifier)
        .onGloballyPositioned { coordinates[0] = it }
        .drawWithContent {
            val scope = BackdropEffectScope(this).apply(effects)
            val outline = shape().createOutline(size, layoutDirection, this)
            clipPath(Path().apply { addOutline(outline) }) {
                translate(backdrop.offsetResidualX, backdrop.offsetResidualY) {
                    with(backdrop) {
                        drawBackdrop(
                            this@drawWithContent,
                            if (backdrop.isCoordinatesDependent) coordinates[0] else null,
                            layerBlock,
                            scope.downscaleFactor,
                        )
                    }
                }
                scope.tints.forEach { drawRect(it.color) }
                onDrawSurface?.invoke(this)
            }
            highlight?.invoke()?.let {
                drawOutline(outline, it.style.color, alpha = it.alpha.coerceIn(0f, 1f), style = Stroke(it.width.toPx()))
            }
            drawContent()
        }
}

/**
 * A textured blur of [backdrop] shown through this layout's [shape], with [colors] blended in and
 * the content combined by [contentBlendMode]. Not applied: the content draws as it is.
 */
fun Modifier.textureBlur(
    backdrop: Backdrop,
    shape: Shape,
    blurRadius: Float,
    noiseCoefficient: Float,
    colors: BlurColors,
    contentBlendMode: BlendMode,
): Modifier = this

/** Whether the platform has RuntimeShader (Android 13 and later). */
fun isRuntimeShaderSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
