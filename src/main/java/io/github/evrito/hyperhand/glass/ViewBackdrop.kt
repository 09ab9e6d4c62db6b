/*
 * Turns a View into a refraction backdrop by software-rendering the source view into an offscreen
 * bitmap and drawing the part behind the composable. drawBackdrop derives the sample region in
 * source-view pixels from both window positions. capture then fills or reuses the single buffer,
 * after which a frame callback marks it stale. The buffer, its canvas, bufferRect and bufferValid
 * are shared between these steps and updated without locking. Choreographer.getInstance needs a
 * Looper thread, so drawing must happen on the UI thread.
 */
package io.github.evrito.hyperhand.glass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.Log
import android.view.Choreographer
import android.view.View

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Density

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ceil
import kotlin.math.floor

import top.yukonga.miuix.kmp.blur.Backdrop

/**
 * 把 View 体系截成 [Backdrop]：用软件栅格把 [source] 渲入自管离屏缓冲，
 * 随 coordinates 坐标对齐后画出，作为折射源。
 *
 * 缓冲按 downscaleFactor 降采样，几何仍以全分辨率 size 计算。
 * 单缓冲：区域仍被包含且缓冲有效时免重渲，每次取用后在下一帧失效。
 */
class ViewBackdrop : Backdrop {
    /** 源视图；为 null 时整体不画。 */
    var source: View? = null

    /** 采样区底色。 */
    var fallbackColor: Int = 0xFFF7F7F7.toInt()

    /**
     * Ensures a capture failure is logged at most once per instance.
     */
    private val warned = AtomicBoolean(false)

    private var buffer: Bitmap? = null
    private var canvas: Canvas? = null
    private val bufferRect = Rect()
    /**
     * Set by capture and reset by invalidateNextFrame, so a reused buffer lives at most until the
     * next frame.
     */
    private var bufferValid = false

    override val isCoordinatesDependent: Boolean = true
    /** 无残差偏移，恒为 0。 */
    override val offsetResidualX: Float = 0f
    override val offsetResidualY: Float = 0f

    // 下一帧使缓冲失效，使内容变化后重新截取。
    private val invalidateNextFrame = Choreographer.FrameCallback { bufferValid = false }

    override fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?,
        downscaleFactor: Int,
    ) {
        val src = source
        if (src == null || coordinates == null || src.width <= 0 || src.height <= 0 || !src.isAttachedToWindow) return
        if (size.width <= 0f || size.height <= 0f) return

        // 降采样因子，至少为 1。
        val d = downscaleFactor.toFloat().coerceAtLeast(1f)

        // 采样区 = 全分辨率的绘制区，以 coordinates 为中心对齐。
        val rgX = size.width * d
        val rgY = size.height * d
        // Centers the region on the composable: with d=2, size 100x40 and a coordinates size of
        // 180x60, the region is 200x80 and ofs is (10, 10).
        val ofsX = (rgX - coordinates.size.width) / 2f
        val ofsY = (rgY - coordinates.size.height) / 2f
        val location = IntArray(2)
        src.getLocationInWindow(location)
        val pos = coordinates.positionInWindow()
        // The composable's position relative to the source view, in window pixels.
        val offset = Offset(pos.x - location[0], pos.y - location[1])
        val baseOX = offset.x - ofsX
        val baseOY = offset.y - ofsY
        // Rounds outward to whole pixels, e.g. baseOX 12.3 with rgX 200 gives left 12 and right
        // 213.
        val left = floor(baseOX).toInt()
        val top = floor(baseOY).toInt()
        val right = ceil(baseOX + rgX).toInt()
        val bottom = ceil(baseOY + rgY).toInt()
        // 采样区与源视图无交集时不画。
        if (right <= 0 || bottom <= 0 || left >= src.width || top >= src.height) return

        // A scale of 1/d renders the region at the downscaled resolution the draw scope uses.
        val capture = capture(src, Rect(left, top, right, bottom), 1f / d) ?: return

        // Posted after every successful capture, so the next frame re-renders changed content.
        Choreographer.getInstance().postFrameCallback(invalidateNextFrame)

        // 先铺底色，再按缓冲位置画截取图。
        drawRect(color = Color(fallbackColor), size = size)
        val previousSize = drawContext.size
        drawContext.canvas.save()
        try {
            // Maps the buffer's origin from source pixels into downscaled draw space, which also
            // covers a reused buffer larger than the current region.
            drawContext.transform.translate(
                (bufferRect.left - offset.x) / d,
                (bufferRect.top - offset.y) / d,
            )
            drawImage(capture.asImageBitmap())
        } finally {
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }

    /**
     * 把 [src] 的 [region] 按 [sampleScale] 渲进单缓冲并返回；缓冲仍有效且包含该区域时直接复用。
     */
    private fun capture(src: View, region: Rect, sampleScale: Float): Bitmap? {
        // An earlier, larger capture can serve any region it contains.
        if (bufferValid && buffer != null && bufferRect.contains(region)) return buffer

        // At least 2 pixels per side, e.g. a region 213 wide at scale 0.5 gives 106.
        val w = (region.width() * sampleScale).toInt().coerceAtLeast(2)
        val h = (region.height() * sampleScale).toInt().coerceAtLeast(2)
        var buf = buffer
        // A new bitmap is allocated only on a size change; otherwise the old one is overwritten.
        if (buf == null || buf.width != w || buf.height != h) {
            buf = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            buffer = buf
            canvas = Canvas(buf)
        }
        val cv = canvas ?: return null

        cv.save()
        // SRC replaces alpha too, erasing the previous capture.
        cv.drawColor(fallbackColor, PorterDuff.Mode.SRC) // 先以底色填满缓冲
        cv.scale(sampleScale, sampleScale)
        cv.translate(-region.left.toFloat(), -region.top.toFloat())
        // The clip is applied after the scale and translate, so region is given in source-view
        // coordinates.
        cv.clipRect(region)
        try {
            src.draw(cv)
        } catch (t: Throwable) {
            // 绘制失败只告警一次，缓冲保留底色。
            if (warned.compareAndSet(false, true)) {
                Log.w("HyperHandGlass", "backdrop capture failed; glass falls back to tint", t)
            }
        }
        cv.restore()
        // Records the full-resolution region for the reuse check and the draw offset.
        bufferRect.set(region)
        bufferValid = true
        return buf
    }
}
