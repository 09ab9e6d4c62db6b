/*
 * Draws an animated four-blob color field and reports a tint color derived from it to an optional
 * listener. A ValueAnimator, started when the view is attached or becomes visible and stopped when
 * it is detached or hidden, only serves as a frame pulse that invalidates at most once per 16 ms.
 * Each onDraw measures seconds since start(), blends between two palettes chosen by the current
 * phase, and moves the four points along sine and cosine paths. It then either passes everything
 * as uniforms to the AGSL shader in FRAG or paints radial gradients on the CPU. Both paths write
 * the shared colors array, which notifyTint then reduces to one HSV tint.
 */
package io.github.evrito.hyperhand;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/**
 * Animated mesh-gradient background: four color blobs cycled every {@code duration} seconds
 * with HSV noise blending. Rendered via an AGSL RuntimeShader when it can be created and the
 * canvas is hardware accelerated; otherwise drawn with RadialGradient blobs on the CPU.
 */
final class MiuixBg extends View {

    /**
     * Called from onDraw after every drawn frame, so it runs on the UI thread and must stay cheap.
     */
    interface OnTint {
        void onTint(int color);
    }

    /**
     * Minimum gap between invalidates from the ticker, capping redraws near 60 per second even on
     * faster displays.
     */
    private static final long FRAME_MS = 16L;

    // Light palette: RGBA per blob, values 0..1.
    private static final float[] LIGHT_C1 = {1f, .90f, .94f, 1f, 1f, .84f, .89f, 1f, .97f, .73f, .82f, 1f, .64f, .65f, .98f, 1f};
    private static final float[] LIGHT_C2 = {.58f, .74f, 1f, 1f, 1f, .90f, .93f, 1f, .74f, .76f, 1f, 1f, .97f, .77f, .84f, 1f};
    private static final float[] LIGHT_C3 = {.98f, .86f, .90f, 1f, .60f, .73f, .98f, 1f, .92f, .93f, 1f, 1f, .56f, .69f, 1f, 1f};
    // Dark palette.
    private static final float[] DARK_C1 = {.20f, .06f, .88f, .40f, .30f, .14f, .55f, .50f, 0f, .64f, .96f, .50f, .11f, .16f, .83f, .40f};
    private static final float[] DARK_C2 = {.07f, .15f, .79f, .50f, .62f, .21f, .67f, .50f, .06f, .25f, .84f, .50f, 0f, .20f, .78f, .50f};
    private static final float[] DARK_C3 = {.58f, .30f, .74f, .40f, .27f, .18f, .60f, .50f, .66f, .26f, .62f, .50f, .12f, .16f, .70f, .60f};

    // Fixed blob positions (fraction of width/height).
    private static final float[] POINTS = {
            0.8f, 0.2f, 0.8f, 0.9f, 0.2f, 0.9f, 0.2f, 0.2f
    };

    private final boolean night;
    /**
     * These reference the shared static palettes directly; blending only ever writes into colors,
     * never into them.
     */
    private final float[] c1, c2, c3;
    /**
     * duration is seconds per phase, pointOffsetRange is the drift amplitude in 0..1 view units,
     * and the two offsets only reach the shader.
     */
    private final float duration, pointOffsetRange, saturateOffset, lightOffset;
    /**
     * Current blended RGBA for the four blobs, 0..1 each, written by both draw paths and read by
     * hueReference.
     */
    private final float[] colors = new float[16];
    private final float[] animPoints = new float[8];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fade = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnTint onTint;
    /**
     * Set while the listener runs so a nested notifyTint call returns at once instead of
     * recursing.
     */
    private boolean notifying;

    /**
     * Null when shader creation failed, which sends every frame through drawFallback.
     */
    private Gpu gpu;
    private ValueAnimator ticker;
    /**
     * Reset by each start() that creates a ticker, so the animation restarts from phase 0 after
     * stop().
     */
    private long startAt;
    private long lastFrameAt;

    MiuixBg(Context ctx, Theme.Colors c) {
        super(ctx);
        night = c.night;
        c1 = night ? DARK_C1 : LIGHT_C1;
        c2 = night ? DARK_C2 : LIGHT_C2;
        c3 = night ? DARK_C3 : LIGHT_C3;
        // A full c2, c1, c2, c3 loop takes four phases: 32 s at night, 20 s in light mode.
        duration = night ? 8f : 5f;
        pointOffsetRange = night ? 0.4f : 0.2f;
        saturateOffset = night ? 0.17f : 0.20f;
        lightOffset = night ? 0.0f : 0.1f;

        // Start from the c2 palette, which phase 0 of the cycle uses.
        System.arraycopy(c2, 0, colors, 0, 16);

        // RuntimeShader needs API 33 and can reject the source; catching Throwable also covers a
        // missing class on older devices.
        try {
            gpu = new Gpu(FRAG);
        } catch (Throwable t) {
            gpu = null;
        }
        fade.setShader(new LinearGradient(0, 0, 0, 1, new int[]{Color.TRANSPARENT, c.bg},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        // A hardware layer keeps onDraw on a hardware-accelerated canvas, which the shader path
        // checks for.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    void setOnTint(OnTint onTint) {
        this.onTint = onTint;
    }

    void start() {
        // Repeated attach and visibility callbacks reach here, so an existing ticker is kept and
        // startAt is not reset.
        if (ticker != null) return;
        startAt = SystemClock.uptimeMillis();
        ticker = ValueAnimator.ofFloat(0f, 1f);
        // The length is irrelevant with infinite repeat; animation time comes from uptime in
        // onDraw, not from the animator's value.
        ticker.setDuration(9000);
        ticker.setRepeatCount(ValueAnimator.INFINITE);
        ticker.addUpdateListener(a -> {
            long now = SystemClock.uptimeMillis();
            // Update callbacks closer than FRAME_MS to the last accepted one are dropped.
            if (now - lastFrameAt < FRAME_MS) return;
            lastFrameAt = now;
            invalidate();
        });
        ticker.start();
    }

    void stop() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The view or any ancestor leaving VISIBLE stops the ticker; becoming visible again
        // restarts time at zero.
        if (visibility == VISIBLE) start(); else stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At least 1 so the shader's fragCoord / uResolution never divides by zero before layout.
        float w = Math.max(getWidth(), 1);
        float h = Math.max(getHeight(), 1);
        float elapsed = (SystemClock.uptimeMillis() - startAt) / 1000f;

        if (gpu != null && canvas.isHardwareAccelerated()) {
            // With duration 5 and 12.5 s elapsed, t = 2.5, so phase 2 (c2) blends halfway toward
            // phase 3 (c3).
            float t = elapsed / duration % 4f;
            int phase = (int) t;
            float f = t - phase;
            // Phase 3 asks for cycle(4), which wraps to c2, so the loop closes without a jump.
            float[] a = cycle(phase), b = cycle(phase + 1);
            for (int k = 0; k < 16; k++) colors[k] = a[k] + (b[k] - a[k]) * f;
            for (int i = 0; i < 4; i++) {
                float x = POINTS[i * 2], y = POINTS[i * 2 + 1];
                animPoints[i * 2] = x + (float) Math.sin(elapsed + y) * pointOffsetRange;
                // The y drift uses the already displaced x, not the fixed one.
                animPoints[i * 2 + 1] = y + (float) Math.cos(elapsed + animPoints[i * 2]) * pointOffsetRange;
            }
            gpu.render(canvas, paint, w, h, elapsed, animPoints, colors, saturateOffset, lightOffset);
        } else {
            drawFallback(canvas, w, h, elapsed);
        }
        // Runs on every drawn frame. Both paths write colors, so the tint follows the animation.
        notifyTint();
    }

    // Surface tint derived from the blob colors weighted around a focus point.

    private void notifyTint() {
        // Only onTint and the reentrancy flag can skip it in practice; the array checks always
        // pass for this field.
        if (onTint == null || colors == null || colors.length < 16 || notifying) return;
        float[] hsv = new float[3];
        Color.colorToHSV(hueReference(), hsv);
        // Hue is kept, saturation is boosted (0.2 becomes 0.78, capped at 1), and brightness is
        // fixed at 0.88 at night or 0.30 by day.
        int tint = Color.HSVToColor(new float[]{hsv[0],
                Math.min(1f, hsv[1] * 1.9f + 0.4f), night ? 0.88f : 0.30f});
        notifying = true;
        // The finally clears the flag even if the listener throws, so later frames still notify.
        try { onTint.onTint(tint); } finally { notifying = false; }
    }

    /**
     * Focus point is (0.5, 0.75) in view units. Each blob's weight is a smoothstep of 1 minus its
     * distance: points (0.8, 0.9) and (0.2, 0.9) get about 0.74, the two at y 0.2 about 0.32.
     * Premultiplied colors are blended in as a running lerp, so later blobs pull harder, and the
     * sum is then divided by the blended alpha.
     */
    private int hueReference() {
        // Smoothly attenuate the blob field around a focus point instead of
        // sampling one pixel.
        float pr = 0f, pg = 0f, pb = 0f, pa = 0f;
        for (int i = 0; i < 4; i++) {
            float dx = 0.5f - POINTS[i * 2];
            float dy = 0.75f - POINTS[i * 2 + 1];
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            float influence = Math.max(0f, Math.min(1f, 1f - d));
            float w = influence * influence * (3f - 2f * influence);
            float a = colors[i * 4 + 3];
            pr += (colors[i * 4] * a - pr) * w;
            pg += (colors[i * 4 + 1] * a - pg) * w;
            pb += (colors[i * 4 + 2] * a - pb) * w;
            pa += (a - pa) * w;
        }
        // Floor avoids dividing by zero when all blended alpha is zero.
        float a = Math.max(pa, 1e-4f);
        return Color.rgb(clamp255(pr / a), clamp255(pg / a), clamp255(pb / a));
    }

    private static int clamp255(float v) {
        // Maps 0..1 to a rounded 0..255 channel, clamping out-of-range values.
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    private int fadeColor() {
        if (Theme.demoBg) return Color.TRANSPARENT;
        return night ? 0xFF000000 : 0xFFF7F7F7;
    }

    private float[] cycle(int p) {
        // Double modulo keeps negative p in 0..3; c2 is used on every other phase.
        int m = ((p % 4) + 4) % 4;
        if (m == 1) return c1;
        if (m == 3) return c3;
        return c2; // m == 0 or 2
    }

    /**
     * Repeats onDraw's palette blend so colors stays current, then paints four full-view rects.
     * Each carries a radial gradient from the blob color to Theme.alpha(blob, 0f), and later blobs
     * draw over earlier ones.
     */
    private void drawFallback(Canvas canvas, float w, float h, float elapsed) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float t = elapsed / duration % 4f;
        int phase = (int) t;
        float f = t - phase;
        float[] a = cycle(phase), b = cycle(phase + 1);
        for (int k = 0; k < 16; k++) colors[k] = a[k] + (b[k] - a[k]) * f;
        // Radius in pixels is the larger side, roughly matching the shader's falloff distance of
        // 1.0 in normalized units.
        float radius = Math.max(w, h);
        for (int i = 0; i < 4; i++) {
            float x = POINTS[i * 2], y = POINTS[i * 2 + 1];
            float px = x + (float) Math.sin(elapsed + y) * pointOffsetRange;
            float py = y + (float) Math.cos(elapsed + px) * pointOffsetRange;
            // Interpolated alpha and channels are scaled to 0..255 for Color.argb.
            int ca = Math.round((a[i * 4 + 3] + (b[i * 4 + 3] - a[i * 4 + 3]) * f) * 255f);
            int cr = Math.round((a[i * 4] + (b[i * 4] - a[i * 4]) * f) * 255f);
            int cgr = Math.round((a[i * 4 + 1] + (b[i * 4 + 1] - a[i * 4 + 1]) * f) * 255f);
            int cb = Math.round((a[i * 4 + 2] + (b[i * 4 + 2] - a[i * 4 + 2]) * f) * 255f);
            int blob = Color.argb(ca, cr, cgr, cb);
            p.setShader(new RadialGradient(px * w, py * h, radius,
                    new int[]{blob, Theme.alpha(blob, 0f)}, new float[]{0f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, p);
        }
    }

    /** AGSL RuntimeShader wrapper. */
    private static final class Gpu {
        /**
         * One compiled shader is reused; every uniform is set again on each render, so none
         * depends on earlier frames.
         */
        private final RuntimeShader shader;

        Gpu(String src) {
            shader = new RuntimeShader(src);
        }

        void render(Canvas canvas, Paint paint, float w, float h, float time, float[] pts,
                    float[] cols, float saturateOffset, float lightOffset) {
            shader.setFloatUniform("uResolution", w, h);
            shader.setFloatUniform("uAnimTime", time);
            // smoothstep(uRadius, 0, distance) makes a blob's weight reach zero at one full view
            // width or height away.
            shader.setFloatUniform("uRadius", 1.0f);
            shader.setFloatUniform("uNoiseScale", 1.5f);
            shader.setFloatUniform("uSaturateOffset", saturateOffset);
            shader.setFloatUniform("uLightOffset", lightOffset);
            for (int i = 0; i < 4; i++) {
                // Names are built as uP0..uP3 and uC0..uC3 and must match the declarations in
                // FRAG.
                shader.setFloatUniform("uP" + i, pts[i * 2], pts[i * 2 + 1]);
                shader.setFloatUniform("uC" + i, cols[i * 4], cols[i * 4 + 1],
                        cols[i * 4 + 2], cols[i * 4 + 3]);
            }
            // The shader is attached to the shared paint each frame before the full-view rect is
            // drawn.
            paint.setShader(shader);
            canvas.drawRect(0, 0, w, h, paint);
        }
    }

    /**
     * Per pixel, the shader maps fragCoord to 0..1 with y flipped and blends the four blobs in
     * order by smoothstep falloff using premultiplied colors, then divides by alpha. A smooth
     * noise value, drifting diagonally with time, then desaturates toward gray by up to
     * uSaturateOffset and lightens by up to uLightOffset. The function named perlin interpolates
     * hashed corner values with a smoothstep curve. A per-pixel offset in [-5/255, 5/255) from
     * gradientNoise breaks up banding, and the result is returned premultiplied.
     */
    private static final String FRAG = "uniform float2 uResolution;\n"
            + "uniform float uAnimTime;\n"
            + "uniform float2 uP0;\n"
            + "uniform float2 uP1;\n"
            + "uniform float2 uP2;\n"
            + "uniform float2 uP3;\n"
            + "uniform float uRadius;\n"
            + "uniform float uNoiseScale;\n"
            + "uniform float uSaturateOffset;\n"
            + "uniform float uLightOffset;\n"
            + "uniform float4 uC0;\n"
            + "uniform float4 uC1;\n"
            + "uniform float4 uC2;\n"
            + "uniform float4 uC3;\n"
            + "\n"
            + "float3 rgb2hsv(float3 c) {\n"
            + "  float4 K = float4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n"
            + "  float4 p = mix(float4(c.bg, K.wz), float4(c.gb, K.xy), step(c.b, c.g));\n"
            + "  float4 q = mix(float4(p.xyw, c.r), float4(c.r, p.yzx), step(p.x, c.r));\n"
            + "  float d = q.x - min(q.w, q.y);\n"
            + "  float e = 1.0e-10;\n"
            + "  return float3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);\n"
            + "}\n"
            + "\n"
            + "float3 hsv2rgb(float3 c) {\n"
            + "  float4 K = float4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n"
            + "  float3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n"
            + "  return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n"
            + "}\n"
            + "\n"
            + "float hash21(float2 p) {\n"
            + "  float3 p3 = fract(float3(p.xyx) * 0.13);\n"
            + "  p3 += dot(p3, p3.yzx + 3.333);\n"
            + "  return fract((p3.x + p3.y) * p3.z);\n"
            + "}\n"
            + "\n"
            + "float perlin(float2 x) {\n"
            + "  float2 i = floor(x);\n"
            + "  float2 f = fract(x);\n"
            + "  float a = hash21(i);\n"
            + "  float b = hash21(i + float2(1.0, 0.0));\n"
            + "  float c = hash21(i + float2(0.0, 1.0));\n"
            + "  float d = hash21(i + float2(1.0, 1.0));\n"
            + "  float2 u = f * f * (3.0 - 2.0 * f);\n"
            + "  return mix(a, b, u.x) + (c - a) * u.y * (1.0 - u.x) + (d - b) * u.x * u.y;\n"
            + "}\n"
            + "\n"
            + "float gradientNoise(float2 uv) {\n"
            + "  return fract(52.9829189 * fract(dot(uv, float2(0.06711056, 0.00583715))));\n"
            + "}\n"
            + "\n"
            + "float4 addPoint(float4 col, float2 uv, float2 pt, float4 pc) {\n"
            + "  float4 c = pc;\n"
            + "  c.rgb *= c.a;\n"
            + "  float pct = smoothstep(uRadius, 0.0, distance(uv, pt));\n"
            + "  col.rgb = mix(col.rgb, c.rgb, pct);\n"
            + "  col.a = mix(col.a, c.a, pct);\n"
            + "  return col;\n"
            + "}\n"
            + "\n"
            + "vec4 main(vec2 fragCoord) {\n"
            + "  float2 vUv = fragCoord / uResolution;\n"
            + "  vUv.y = 1.0 - vUv.y;\n"
            + "  float noiseValue = perlin(vUv * uNoiseScale + float2(-uAnimTime, -uAnimTime));\n"
            + "  float4 color = float4(0.0);\n"
            + "  color = addPoint(color, vUv, uP0, uC0);\n"
            + "  color = addPoint(color, vUv, uP1, uC1);\n"
            + "  color = addPoint(color, vUv, uP2, uC2);\n"
            + "  color = addPoint(color, vUv, uP3, uC3);\n"
            + "  float opp = smoothstep(0.0, 1.0, noiseValue);\n"
            + "  color.rgb /= max(color.a, 0.0001);\n"
            + "  float3 hsv = rgb2hsv(color.rgb);\n"
            + "  hsv.y = mix(hsv.y, 0.0, opp * uSaturateOffset);\n"
            + "  color.rgb = hsv2rgb(hsv);\n"
            + "  color.rgb += opp * uLightOffset;\n"
            + "  color.a = clamp(color.a, 0.0, 1.0);\n"
            + "  color += (10.0 / 255.0) * gradientNoise(fragCoord) - (5.0 / 255.0);\n"
            + "  return vec4(color.rgb * color.a, color.a);\n"
            + "}\n";
}
