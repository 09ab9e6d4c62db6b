/*
 * Builds rounded-rectangle paths whose corners are cubic Bézier curves instead of circular arcs,
 * and draws them. Both rect() overloads append the same eight segments, one relative to the origin
 * and one offset by a RectF; keep their geometry identical. fill() is a one-shot helper for
 * canvases. Background wraps the path in a Drawable with an optional inset stroke and a plain
 * round-rect outline.
 */
package io.github.evrito.hyperhand;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 平滑圆角「squircle」路径。
 * ① 每个角 = 一段三次 Bézier,控制点距角点 (1-CONTROL)·r;
 * ② 半径先乘 EXTENSION,再封顶到短边的一半;
 * ③ r≤0 退化为直角矩形;
 * ④ 填充用 Canvas.drawPath;Background 是可描边的 squircle 背景 Drawable。
 */
final class Squircle {

    /** 圆角半径放大系数。 */
    private static final float EXTENSION = 1.1f;
    /** Bézier 控制点位置系数:控制点距切点 CONTROL·r。 */
    private static final float CONTROL = 0.643f;
    /**
     * Only static helpers and the nested Drawable live here, so there is nothing to instantiate.
     */
    private Squircle() {}

    /** 以 (0,0) 为左上角构造 w×h 的平滑圆角路径;r≤0 为直角矩形。 */
    static void rect(Path path, float w, float h, float r) {
        // A non-positive size leaves the path unchanged; nothing is reset, so new contours are
        // appended to whatever the path holds.
        if (w <= 0 || h <= 0) return;
        float half = Math.min(w, h) * 0.5f;
        // E.g. w = 100, h = 40: r = 10 becomes 11, and r = 20 becomes 22 but is capped at 20.
        r = Math.min(Math.max(0, r) * EXTENSION, half);
        if (r <= 0) { path.addRect(0, 0, w, h, Path.Direction.CW); return; }
        float c = 0.357f * r;                       // 控制点距角点 = (1-CONTROL)·r
        path.moveTo(r, 0);
        path.lineTo(w - r, 0);
        // Each corner runs from one straight-edge tangent point to the next, with both control
        // points c away from the actual corner.
        path.cubicTo(w - c, 0, w, c, w, r);        // 右上
        path.lineTo(w, h - r);
        path.cubicTo(w, h - c, w - c, h, w - r, h); // 右下
        path.lineTo(r, h);
        path.cubicTo(c, h, 0, h - c, 0, h - r);     // 左下
        path.lineTo(0, r);
        path.cubicTo(0, c, c, 0, r, 0);             // 左上
        path.close();
    }

    /**
     * Same geometry as the origin-based overload, shifted by rect.left and rect.top.
     */
    static void rect(Path path, RectF rect, float r) {
        float left = rect.left;
        float top = rect.top;
        float w = rect.width();
        float h = rect.height();
        if (w <= 0 || h <= 0) return;
        float half = Math.min(w, h) * 0.5f;
        r = Math.min(Math.max(0, r) * EXTENSION, half);
        if (r <= 0) { path.addRect(rect, Path.Direction.CW); return; }
        float c = r * 0.357f;
        path.moveTo(left + r, top);
        path.lineTo(left + w - r, top);
        path.cubicTo(left + w - c, top, left + w, top + c, left + w, top + r);
        path.lineTo(left + w, top + h - r);
        path.cubicTo(left + w, top + h - c, left + w - c, top + h, left + w - r, top + h);
        path.lineTo(left + r, top + h);
        path.cubicTo(left + c, top + h, left, top + h - c, left, top + h - r);
        path.lineTo(left, top + r);
        path.cubicTo(left, top + c, left + c, top, left + r, top);
        path.close();
    }

    /** 填充 squircle(不描边)。 */
    static void fill(Canvas c, RectF box, float r, int color) {
        // A new Paint and Path are allocated on every call.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        Path path = new Path();
        rect(path, box, r);
        c.drawPath(path, p);
    }

    /**
     * squircle 背景 Drawable,可描边。
     * ① 填充/描边都走 Squircle.rect + drawPath;描边向内缩 w/2 避免被裁。
     */
    static final class Background extends Drawable {
        /**
         * One Paint serves both fill and stroke; draw() mutates it and restores it to the fill
         * state.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float radius;
        private int strokeWidth;
        private int strokeColor;
        private int intrinsicW = -1, intrinsicH = -1;

        /**
         * No stroke until stroke() is called with a positive width.
         */
        Background(int fillColor, float radius) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            this.radius = radius;
        }

        /** 固定固有尺寸;-1 = 无固有尺寸。 */
        void setSize(int w, int h) { intrinsicW = w; intrinsicH = h; }

        /** 描边。width<=0 不描边。 */
        Background stroke(int color, int width) {
            strokeColor = color;
            strokeWidth = width;
            return this;
        }

        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) { super.onBoundsChange(bounds); }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            Path path = new Path();
            if (strokeWidth > 0) {
                // E.g. width 4 on 100×100 bounds gives a 96×96 path inset by 2, so the stroke's
                // outer edge lies exactly on the bounds.
                float hw = strokeWidth / 2f;  // 内缩 w/2:stroke 居中跨边线,外半缩到 bounds 之内不被裁
                Squircle.rect(path, new RectF(b.left + hw, b.top + hw, b.right - hw, b.bottom - hw), radius);
                paint.setStyle(Paint.Style.FILL);
                // The fill uses the inset path too, so the stroke fully covers the fill's edge.
                canvas.drawPath(path, paint);
                // The fill color is saved before it is swapped for the stroke color, so it can be
                // put back afterwards.
                int fill = paint.getColor();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(strokeColor);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);  // restore,下次 draw 默认填充
                paint.setColor(fill);
            } else {
                Squircle.rect(path, new RectF(b), radius);
                canvas.drawPath(path, paint);
            }
        }

        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(android.graphics.ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getIntrinsicWidth() { return intrinsicW; }
        @Override public int getIntrinsicHeight() { return intrinsicH; }
        // 角外不画 → TRANSLUCENT
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }

        // 轮廓按普通圆角矩形近似
        @Override
        public void getOutline(android.graphics.Outline outline) {
            // Uses the raw radius, without the EXTENSION factor or the Bézier shape, so shadows
            // and clipping only approximate the drawn curve.
            outline.setRoundRect(getBounds(), radius);
        }
    }
}
