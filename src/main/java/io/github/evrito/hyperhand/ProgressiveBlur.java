/*
 * Draws a blurred band over a vertical strip of a host view, with the blur fading off toward the
 * bottom of the strip. Each draw call checks whether it needs a new capture; if so, capture
 * renders the backdrop source into the next bitmap of a three-slot pool and records where that
 * bitmap sits in host coordinates. The AGSL shader then samples that bitmap with a disk blur whose
 * radius shrinks along the gradient. If the shader cannot be used, a CPU fallback stacks the sharp
 * bitmap, a blurred copy masked by a linear gradient, and a surface-colour scrim. Nothing is drawn
 * until setBackdropSource has supplied a source, and a GPU failure turns the shader path off for
 * the rest of this object's life.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.View;

/**
 * 实验特性：底栏渐进模糊。
 *
 * 默认路径：AGSL 单通道多采样圆盘模糊。采样框跟随 host，采样点按圆盘分布，加权平均后与表面色混合。
 *
 * 兼容策略：RuntimeShader 不可用、画布非硬件加速或 GPU 路径失败时，回退到离屏两级堆叠（清晰 + CPU 模糊）。
 * 两种方式都使用 Bitmap / BitmapShader；blurRadiusDp 越小越接近清晰原图。
 *
 * 调参：
 *  {@link #setBlurRadius(float)}        最大模糊半径（dp），按渐变强度向 0 收敛
 *  {@link #setGradient}                 强度渐变的起止 / 曲率
 *  {@link #invalidateCapture()}         强制重新采样
 */
final class ProgressiveBlur {

    /** 采样框相对目标区域的超出量（dp），为边缘采样留出余量。 */
    private static final int SAMPLE_PAD_DP = 24;
    /** 采样位图缩放比例。 */
    private static final float SAMPLE_SCALE = 1.00f;
    /** 默认最大模糊半径（dp）。 */
    private static final float DEFAULT_BLUR_RADIUS_DP = 16f;
    /** 缓冲池大小：每次采样写入下一个槽位，active 始终指向已填充完成的位图。 */
    private static final int POOL = 3;
    /** 叠加到模糊之上的表面色 tint 强度。 */
    private static final float SURFACE_ALPHA = 0.66f;

    /**
     * Immutable description of the strength ramp; draw passes startFraction, endFraction and curve
     * straight to the shader, while angle is carried along but not read by draw.
     */
    static final class Gradient {
        /** 渐变角度（度）。 */
        final float angle;
        /** 起点：强度开始衰减的位置（目标区域高度的比例）。 */
        final float startFraction;
        /** 终点：强度衰减到 0 的位置（目标区域高度的比例）。 */
        final float endFraction;
        /** 曲率指数 k：strength = 1 - smoothstep(t)^k。 */
        final float curve;

        Gradient(float angle, float startFraction, float endFraction, float curve) {
            this.angle = angle;
            this.startFraction = startFraction;
            // 区间过小会在 shader 里造成除零 → 抬高一点保证正区间。
            this.endFraction = Math.abs(endFraction - startFraction) < 0.001f
                    ? startFraction + 0.001f : endFraction;
            // Clamping curve to at least 0.01 keeps pow(su, uCurve) from reaching an exponent of
            // 0, which would make strength a constant 0 everywhere.
            this.curve = Math.max(0.01f, curve);
        }

        /**
         * Keeps this gradient's angle and rebuilds it through the constructor, so the same end-gap
         * and curve clamps apply to the new values.
         */
        Gradient copy(float startFraction, float endFraction, float curve) {
            return new Gradient(angle, startFraction, endFraction, curve);
        }

        /** 默认曲线。 */
        static final Gradient TOP = new Gradient(90f, 0.12f, 1.0f, 1.25f);
    }

    // ---- AGSL 片元着色器 -------------------------------------------------------
    // 单 pass 圆盘采样；半径过小时直接取清晰像素，仅按 reveal 预乘。
    private static final String AGSL =
            "uniform shader uContent;\n" +
            "uniform float2 uCaptureOrigin;\n" +
            "uniform float2 uCaptureScale;\n" +
            "uniform float2 uOrigin;\n" +
            "uniform float2 uSize;\n" +
            "uniform float uMaxRadius;\n" +
            "uniform float uStart;\n" +
            "uniform float uEnd;\n" +
            "uniform float uCurve;\n" +
            "uniform float uReveal;\n" +
            "uniform float4 uBlendColor;\n" +
            "\n" +
            "half4 tap(float2 p) {\n" +
            "  return uContent.eval((p - uCaptureOrigin) * uCaptureScale);\n" +
            "}\n" +
            "\n" +
            "half4 main(float2 fragCoord) {\n" +
            "  float2 uv = (fragCoord - uOrigin) / uSize;\n" +
            "  float t = clamp(uv.y, 0.0, 1.0);\n" +
            "  float u = clamp((t - uStart) / max(uEnd - uStart, 0.001), 0.0, 1.0);\n" +
            "  float su = u * u * (3.0 - 2.0 * u);\n" +
            "  float strength = 1.0 - pow(su, uCurve);\n" +
            "  float rw = 1.0 - pow(su, uCurve);\n" +
            "  rw = rw * rw * (3.0 - 2.0 * rw);\n" +
            "  float r = uMaxRadius * strength;\n" +
            "  if (r < 0.35) {\n" +
            "    half4 sharp = tap(fragCoord);\n" +
            "    float a0 = clamp(uReveal, 0.0, 1.0);\n" +
            "    return half4(sharp.rgb * half(a0), half(a0));\n" +
            "  }\n" +
            "  float4 acc = float4(0.0);\n" +
            "  float wsum = 0.0;\n" +
            "  float ign = fract(52.9829189 * fract(dot(fragCoord, float2(0.06711056, 0.00583715))));\n" +
            "  float jitter = ign * 6.2831853;\n" +
            "  for (int i = 0; i < 32; i++) {\n" +
            "    float fi = float(i) + 0.5;\n" +
            "    float rr = sqrt(fi / 32.0) * r;\n" +
            "    float th = fi * 2.39996323 + jitter;\n" +
            "    float2 off = float2(cos(th), sin(th)) * rr;\n" +
            "    float w = exp(-2.0 * fi / 32.0);\n" +
            "    acc += float4(tap(fragCoord + off)) * w;\n" +
            "    wsum += w;\n" +
            "  }\n" +
            "  half4 c = half4(acc / wsum);\n" +
            // 向表面色混合，权重随模糊强度平滑变化。
            "  c.rgb = mix(c.rgb, half3(uBlendColor.rgb),\n" +
            "              half(uBlendColor.a * rw));\n" +
            "  float a = clamp(uReveal, 0.0, 1.0);\n" +
            "  return half4(c.rgb * half(a), half(a));\n" +
            "}\n";

    // ---- 状态 -----------------------------------------------------------------
    private final Context context;
    private final Theme.Colors pal;

    /** 绘制宿主视图：getLocationInWindow 定位与宽度来源。由构造函数传入。 */
    private View host;
    /** 采样源视图。 */
    private View backdropSource;

    /**
     * Holds the RuntimeShader on the GPU path; the shader is set again on every draw, after its
     * uniforms have been updated.
     */
    private final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** 兜底模式绘制清晰层与模糊层用。 */
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** 兜底模式的表面色 scrim。 */
    private final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Capture rectangle in backdropSource coordinates; it is reused across captures so that no
     * Rect is allocated each time.
     */
    private final Rect region = new Rect();
    private final RectF dst = new RectF();
    /**
     * Starts true so that the first visible draw always captures; it is set again whenever a
     * capture aborts, so the next frame retries.
     */
    private boolean captureDirty = true;

    private float blurRadiusDp = DEFAULT_BLUR_RADIUS_DP;
    private Gradient gradient = Gradient.TOP;
    private boolean enabled = true;

    // 3 槽短环：下一个采样写入下一个槽位；active 始终是最新一帧。
    private final Bitmap[] pool = new Bitmap[POOL];
    private final Canvas[] poolCanvas = new Canvas[POOL];
    /**
     * Starts at -1 so that the first capture writes slot 0 and the slots then cycle 1, 2, 0;
     * ensure resets it whenever the pool is reallocated.
     */
    private int poolIdx = -1;
    /** 当前可读的采样位图。 */
    private Bitmap active;
    /** active 在 host 坐标系下的摆放位置（由 region 映射）。 */
    private float dstX, dstY, dstW, dstH;

    /** 兜底模式的渐变遮罩画笔——复用，避免每帧分配。 */
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 兜底模糊位图——复用，避免每帧分配。 */
    private Bitmap fallbackBlur;
    private Canvas fallbackCanvas;
    /**
     * Goes false either when the shader fails to compile or when a GPU draw throws; nothing sets
     * it back to true.
     */
    private boolean shaderUsable = true;

    private RuntimeShader shader;

    private boolean loggedPath;
    ProgressiveBlur(Context context, Theme.Colors pal, View host) {
        this.context = context;
        this.pal = pal;
        this.host = host;
        // RuntimeShader only exists on newer platform levels, so construction can throw; catching
        // Throwable also covers a missing class or an AGSL compile error, and either way the
        // fallback path is chosen permanently.
        try {
            shader = new RuntimeShader(AGSL);
        } catch (Throwable t) {
            shader = null;
            shaderUsable = false;
        }
    }

    /** 注入采样源。 */
    void setBackdropSource(View source) {
        this.backdropSource = source;
    }

    /** 运行时调整最大模糊半径（dp），限制在 0..150。 */
    void setBlurRadius(float radiusDp) {
        // Clamped to the range 0..150 dp, for example 200 becomes 150 and -5 becomes 0; a value of
        // 0 makes the shader return sharp pixels everywhere.
        this.blurRadiusDp = Math.max(0f, Math.min(150f, radiusDp));
    }

    /** 运行时替换渐变形状。传入 null 回到 {@link Gradient#TOP}。 */
    void setGradient(Gradient g) {
        this.gradient = g == null ? Gradient.TOP : g;
    }

    /** 全局开关。为 false 时 {@link #draw} 立即返回。 */
    void setEnabled(boolean on) {
        this.enabled = on;
    }

    /** 强制下一次 draw 重新采样。 */
    void invalidateCapture() {
        captureDirty = true;
    }

    /**
     * 在 host 的 [{@code from}, {@code to}] 纵向区域内绘制渐进模糊。
     * reveal 控制显隐：接近 0 时不绘制，达到 0.3 即完全显现。
     */
    void draw(Canvas canvas, float from, float to, float reveal) {
        // Bails out before any capture work when the feature is off, when there is no source, when
        // the strip is empty or inverted, or when the host has not been laid out yet.
        if (!enabled || host == null || backdropSource == null || to <= from || host.getWidth() <= 0) {
            return;
        }
        // Maps reveal onto visibility, so reveal 0.15 gives vis 0.5 and any reveal of 0.3 or more
        // gives 1.
        float vis = Theme.clamp01(reveal / 0.30f);
        if (vis <= 0.001f) {
            return;
        }
        // Clearing the flag before calling capture lets capture set it again on failure, so a
        // failed capture is retried on the next draw instead of being lost.
        if (active == null || captureDirty) {
            captureDirty = false;
            capture(to);
        }
        // Covers the case where capture aborted, or where ensure has just reallocated the pool and
        // left active null.
        if (active == null || active.isRecycled()) return;

        float W = host.getWidth();
        // The GPU path needs a working shader, a hardware-accelerated canvas and
        // LiquidGlass.canShader(); a software canvas, such as one used for a snapshot, always
        // takes the fallback.
        boolean useShader = shaderUsable && shader != null && canvas.isHardwareAccelerated()
                && LiquidGlass.canShader();
        // Logs the chosen path once per instance, which avoids writing to the log on every frame.
        if (!loggedPath) {
            loggedPath = true;
            Log.i("HyperHandBlur", "path=" + (useShader ? "gpu" : "fallback")
                    + " hw=" + canvas.isHardwareAccelerated()
                    + " sdk=" + Build.VERSION.SDK_INT
                    + " sample=" + (active == null ? "null" : (active.getWidth() + "x" + active.getHeight()))
                    + " dst=" + Math.round(dstW) + "x" + Math.round(dstH));
        }
        if (useShader) {
            try {
                shader.setInputShader("uContent", new BitmapShader(active,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                // The shader maps a host point p into bitmap pixels as (p - uCaptureOrigin) *
                // uCaptureScale; with SAMPLE_SCALE at 1 the scale is width/dstW = 1, so a point at
                // dstX+10 reads bitmap column 10.
                shader.setFloatUniform("uCaptureOrigin", dstX, dstY);
                shader.setFloatUniform("uCaptureScale",
                        active.getWidth() / Math.max(1f, dstW),
                        active.getHeight() / Math.max(1f, dstH));
                // uOrigin and uSize normalise fragment y to 0..1 across the strip [from, to], and
                // the gradient fractions are measured against that value.
                shader.setFloatUniform("uOrigin", 0f, from);
                shader.setFloatUniform("uSize", W - 0f, to - from);
                // The radius is converted to pixels here, and the shader scales it by strength; a
                // result under 0.35 px takes the sharp single-tap branch.
                shader.setFloatUniform("uMaxRadius", Theme.dpf(context, blurRadiusDp));
                shader.setFloatUniform("uStart", gradient.startFraction);
                shader.setFloatUniform("uEnd", gradient.endFraction);
                shader.setFloatUniform("uCurve", gradient.curve);
                shader.setFloatUniform("uReveal", vis);
                int surface = surfaceColor();
                // The alpha channel carries SURFACE_ALPHA rather than the colour's own alpha, and
                // the shader multiplies it by the smoothed strength to weight the tint.
                shader.setFloatUniform("uBlendColor",
                        Color.red(surface) / 255f, Color.green(surface) / 255f,
                        Color.blue(surface) / 255f, SURFACE_ALPHA);
                shaderPaint.setShader(shader);
                // Covers the whole strip; the shader's output is premultiplied by vis, so with
                // reveal 0.15 the band draws at half opacity.
                canvas.drawRect(0f, from, W, to, shaderPaint);
                return;
            } catch (Throwable t) {
                Log.w("HyperHandBlur", "gpu blur path failed, fallback", t);
                // Disables the shader for all later frames and falls through, so this same frame
                // is still drawn by the fallback.
                shaderUsable = false;
            }
        }

        // 兜底：清晰层 + 按渐变遮罩叠加的模糊层 + 表面色 scrim。
        final int surface = surfaceColor();
        canvas.save();
        // Both the sharp bitmap and the scrim would otherwise spill outside the strip, because the
        // capture extends past it by the padding on three sides.
        canvas.clipRect(0f, from, W, to);
        dst.set(dstX, dstY, dstX + dstW, dstY + dstH);
        fallbackPaint.setAlpha(Math.round(255f * vis));
        // A null source rectangle with dst stretches the whole capture back onto its recorded
        // place in host coordinates, matching the placement the shader uses.
        canvas.drawBitmap(active, null, dst, fallbackPaint);

        // The CPU blur is recomputed on every fallback draw, even when active has not changed.
        Bitmap blur = ensureFallbackBlur(active);
        // An isolated layer is needed so that the DST_IN mask trims only the blurred bitmap's
        // alpha and not the sharp layer already drawn below it.
        int alphaLayer = canvas.saveLayer(0f, from, W, to, null);
        canvas.drawBitmap(blur, null, dst, fallbackPaint);
        // The mask is opaque at from and fades toward to, so the blur is strongest at the top of
        // the strip and gives way to the sharp layer further down.
        maskPaint.setShader(new LinearGradient(0f, from, 0f, to,
                new int[]{Color.BLACK, Theme.alpha(Color.BLACK, 0f)}, null, Shader.TileMode.CLAMP));
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0f, from, W, to, maskPaint);
        // Reset because maskPaint is reused; a leftover DST_IN mode would affect the next use of
        // this paint.
        maskPaint.setXfermode(null);
        canvas.restoreToCount(alphaLayer);

        // 表面色 scrim：顶部最浓，向下渐隐。
        scrimPaint.setShader(new LinearGradient(0f, from, 0f, to,
                new int[]{Theme.alpha(surface, vis * SURFACE_ALPHA), Theme.alpha(surface, 0f)},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, from, W, to, scrimPaint);
        // Balances the save made before clipRect; by this point the saveLayer has already been
        // restored by restoreToCount.
        canvas.restore();
    }

    // ---- 采样 -----------------------------------------------------------------

    /**
     * 把 backdropSource 的清晰渲染裁剪到采样框（目标区域左、上、右各扩 {@link #SAMPLE_PAD_DP} dp），
     * 写入缓冲池的下一个槽位，并记录其在 host 坐标系下的位置。
     */
    private void capture(float to) {
        try {
            // Both windows' locations are read on every capture, so the capture follows the host
            // when it moves relative to the source.
            int[] hostLoc = new int[2], viewLoc = new int[2];
            host.getLocationInWindow(hostLoc);
            backdropSource.getLocationInWindow(viewLoc);
            int pad = Math.round(Theme.dpf(context, SAMPLE_PAD_DP));
            // For example, if Theme.dpf doubles its argument, then pad is 48 and with to=300
            // regionH is 300+96+16=412. bandH keeps the largest value seen so far, and captureH is
            // at least 240 dp (480 px in that case).
            int regionH = Math.round(to) + pad * 2 + Math.round(Theme.dpf(context, 8f));
            if (regionH > bandH) bandH = regionH;
            int floorH = Math.round(Theme.dpf(context, 240f));
            int captureH = Math.max(floorH, bandH);
            // region 用 backdropSource 的坐标系。
            region.set(hostLoc[0] - viewLoc[0] - pad,
                    hostLoc[1] - viewLoc[1] - pad,
                    hostLoc[0] - viewLoc[0] + host.getWidth() + pad,
                    hostLoc[1] - viewLoc[1] - pad + captureH);
            // intersect clips region to the source's bounds and returns false when they do not
            // overlap, for instance when the host sits entirely outside the source; the capture is
            // then marked dirty and retried.
            if (!region.intersect(0, 0,
                    Math.max(1, backdropSource.getWidth()), Math.max(1, backdropSource.getHeight()))) {
                captureDirty = true;
                return;
            }
            // Sizes from the clipped region, so a change in height (say from a growing bandH)
            // reallocates all three slots.
            ensure(Math.max(2, Math.round(region.width() * SAMPLE_SCALE)),
                    Math.max(2, Math.round(region.height() * SAMPLE_SCALE)));

            int next = (poolIdx + 1) % POOL;
            Bitmap target = pool[next];
            Canvas tc = poolCanvas[next];
            if (target == null || target.isRecycled() || tc == null) {
                captureDirty = true;
                return;
            }
            // 先用不透明底色清空。
            int bgAlpha = Color.alpha(pal.bg);
            int base = bgAlpha == 255 ? pal.bg : (pal.night ? Color.BLACK : 0xFFF7F7F7);
            // Painting an opaque base first keeps the previous capture in this slot from showing
            // through areas the source leaves transparent.
            target.eraseColor(base);
            tc.save();
            try {
                // 缩放后平移到 region 原点，只绘制 region 内容。
                tc.scale(SAMPLE_SCALE, SAMPLE_SCALE);
                tc.translate(-region.left, -region.top);
                tc.clipRect(region);
                backdropSource.draw(tc);
            } catch (Throwable th) {
                // A failed draw still needs restore to balance the save; active keeps pointing at
                // the previous good slot.
                tc.restore();
                captureDirty = true;
                return;
            }
            tc.restore();

            // active is switched only after the slot has been fully drawn, so draw never samples a
            // half-written bitmap.
            poolIdx = next;
            active = target;
            // Converts region from source coordinates to host coordinates: source window x +
            // region.left - host window x.
            dstX = viewLoc[0] + region.left - hostLoc[0];
            dstY = viewLoc[1] + region.top - hostLoc[1];
            dstW = region.width();
            dstH = region.height();
        } catch (Throwable t) {
            captureDirty = true;
        }
    }

    /** bg 不透明时直接使用，否则按日夜模式取不透明底色。 */
    private int surfaceColor() {
        int bgAlpha = Color.alpha(pal.bg);
        int base = bgAlpha == 255 ? pal.bg : (pal.night ? Color.BLACK : 0xFFF7F7F7);
        // Forcing the alpha byte to 0xFF makes the result opaque.
        return base | 0xFF000000;
    }

    /**
     * Grows and never shrinks, so the capture height stays at its largest value.
     */
    private int bandH = 0;

    private void ensure(int w, int h) {
        Bitmap first = pool[0];
        // Reuses the pool when slot 0 is still valid and already has the requested size; slot 0 is
        // taken as standing for all three.
        if (first != null && !first.isRecycled() && pool[0].getWidth() == w && pool[0].getHeight() == h) {
            return;
        }
        int bgAlpha = Color.alpha(pal.bg);
        int fillColor = bgAlpha == 255 ? pal.bg : (pal.night ? 0xFF101014 : 0xFFF7F7F7);
        for (int i = 0; i < POOL; i++) {
            if (pool[i] != null && !pool[i].isRecycled()) pool[i].recycle();
            pool[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            poolCanvas[i] = new Canvas(pool[i]);
            pool[i].eraseColor(fillColor);
        }
        // The old bitmaps have been recycled, so active and the fallback blur must be dropped
        // before anything reads them again.
        poolIdx = -1;
        active = null;
        if (fallbackBlur != null && !fallbackBlur.isRecycled()) fallbackBlur.recycle();
        fallbackBlur = null;
        fallbackCanvas = null;
    }

    /**
     * 生成兜底模糊位图：复制采样位图后用 CPU 模糊处理。
     */
    private Bitmap ensureFallbackBlur(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        if (fallbackBlur == null || fallbackBlur.getWidth() != w || fallbackBlur.getHeight() != h) {
            if (fallbackBlur != null && !fallbackBlur.isRecycled()) fallbackBlur.recycle();
            fallbackBlur = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            fallbackCanvas = new Canvas(fallbackBlur);
        }
        // Clearing to transparent before copying means nothing from an earlier frame survives
        // where src has transparent pixels.
        fallbackBlur.eraseColor(0);
        fallbackCanvas.drawBitmap(src, 0f, 0f, null);
        // CPU 模糊半径取最大模糊半径（px）的 0.35 倍，至少为 1。
        int radiusPx = Math.max(1, Math.round(Theme.dpf(context, blurRadiusDp) * SAMPLE_SCALE * 0.35f));
        LiquidGlass.blur(fallbackBlur, radiusPx);
        return fallbackBlur;
    }

    /**
     * Always returns 0.
     */
    float noiseCoefficient() { return 0f; }
}
