/*
 * Static helpers that draw liquid-glass panels onto an Android Canvas from real captured bitmaps.
 * They include an in-place three-pass box blur, a refraction draw and an edge-light draw that use
 * AGSL RuntimeShaders, and a layered drop shadow and top gloss built from Squircle paths.
 * drawGlass tries the refraction shader first and, if it cannot be used, draws the capture scaled
 * and offset by the same mapping. The static lastPath string is the only shared state and records
 * which route the most recent drawGlass call took.
 */
package io.github.evrito.hyperhand;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;

/**
 * Real-bitmap liquid-glass primitives (no sky / procedural background anywhere).
 *
 * Refraction and edge highlights are drawn with AGSL runtime shaders; the
 * bitmap paths fall back to a plain scaled bitmap draw when the shader cannot
 * be used.
 */
final class LiquidGlass {

    /**
     * Holds only static members, so no instance is ever created.
     */
    private LiquidGlass() {}

    /**
     * Stays "init" until the first drawGlass that gets past its early return, then becomes
     * "paint+refraction" or "fallback"; one static value is shared by every caller.
     */
    static String lastPath = "init";

    /**
     * Approximates a Gaussian blur with three horizontal-then-vertical box passes and writes the
     * result back into bmp, so bmp must be mutable for setPixels to succeed.
     */
    static void blur(Bitmap bmp, int radius) {
        if (bmp == null || bmp.isRecycled() || radius < 1) return;
        // The radius cap below is min(w, h) / 2, so this keeps at least two pixels on each axis
        // before any window is built.
        if (bmp.getWidth() < 2 || bmp.getHeight() < 2) return;
        int w = bmp.getWidth(), h = bmp.getHeight(), n = w * h;
        int[] src = new int[n];
        bmp.getPixels(src, 0, w, 0, 0, w, h);
        int[] tmp = new int[n];
        // Caps the radius at half the shorter side, e.g. a 100x40 bitmap asked for radius 50 uses
        // r = 20, a 41-pixel window.
        int r = Math.max(1, Math.min(radius, Math.min(w, h) / 2));
        // Each pass blurs rows from src into tmp and then columns from tmp back into src, so the
        // final result is always in src when the loop ends.
        for (int pass = 0; pass < 3; pass++) {
            blurH(src, tmp, w, h, r);
            blurV(tmp, src, w, h, r);
        }
        bmp.setPixels(src, 0, w, 0, 0, w, h);
    }

    /**
     * Running-sum box blur along each row; pixels beyond either end are replaced by the edge
     * pixel, and averages are truncated by integer division.
     */
    private static void blurH(int[] in, int[] out, int w, int h, int r) {
        int div = r * 2 + 1;
        for (int y = 0; y < h; y++) {
            int ti = y * w, a = 0, rr = 0, gg = 0, bb = 0;
            // Primes the window centred on x = 0, so with r = 2 the first pixel is counted three
            // times (indices -2, -1, 0 all clamp to 0).
            for (int x = -r; x <= r; x++) {
                int p = in[ti + clampI(x, 0, w - 1)];
                // Alpha uses an unsigned shift so an opaque 0xFF top byte adds 255 rather than a
                // negative value.
                a += (p >>> 24); rr += (p >> 16) & 0xff; gg += (p >> 8) & 0xff; bb += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Each channel average is at most 255, so shifting it back into its byte cannot
                // spill into the next channel.
                out[ti + x] = ((a / div) << 24) | ((rr / div) << 16) | ((gg / div) << 8) | (bb / div);
                // Slides the window one step right by dropping x - r and adding x + r + 1, e.g. r
                // = 2 at x = 0 drops index 0 and adds index 3.
                int op = in[ti + clampI(x - r,     0, w - 1)];
                int ip = in[ti + clampI(x + r + 1, 0, w - 1)];
                a  += (ip >>> 24)       - (op >>> 24);
                rr += ((ip >> 16) & 0xff) - ((op >> 16) & 0xff);
                gg += ((ip >> 8)  & 0xff) - ((op >> 8)  & 0xff);
                bb += (ip & 0xff)          - (op & 0xff);
            }
        }
    }

    /**
     * Same running-sum blur as blurH, but down each column with a row stride of w.
     */
    private static void blurV(int[] in, int[] out, int w, int h, int r) {
        int div = r * 2 + 1;
        for (int x = 0; x < w; x++) {
            int a = 0, rr = 0, gg = 0, bb = 0;
            for (int y = -r; y <= r; y++) {
                int p = in[clampI(y, 0, h - 1) * w + x];
                a += (p >>> 24); rr += (p >> 16) & 0xff; gg += (p >> 8) & 0xff; bb += p & 0xff;
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = ((a / div) << 24) | ((rr / div) << 16) | ((gg / div) << 8) | (bb / div);
                int op = in[clampI(y - r,     0, h - 1) * w + x];
                int ip = in[clampI(y + r + 1, 0, h - 1) * w + x];
                a  += (ip >>> 24)         - (op >>> 24);
                rr += ((ip >> 16) & 0xff) - ((op >> 16) & 0xff);
                gg += ((ip >> 8)  & 0xff) - ((op >> 8)  & 0xff);
                bb += (ip & 0xff)         - (op & 0xff);
            }
        }
    }

    // ------------------------------------------------------------------
    // Draw paths
    // ------------------------------------------------------------------

    // The bitmap is a capture placed at (captureOffsetX, captureOffsetY) and
    // scaled by captureScale. The shader refracts in canvas space and maps the
    // refracted coordinate back into capture space before sampling.
    static void drawGlass(Canvas canvas, Bitmap src, float captureOffsetX,
                          float captureOffsetY, float captureScale,
                          RectF rect, float cornerRadius, float refractionHeight,
                          float refractionAmount, float dispersion,
                          int blendColor, boolean squircleClip) {
        // Null, recycled or zero-area input draws nothing and leaves lastPath unchanged.
        if (src == null || src.isRecycled() || rect.width() <= 0f || rect.height() <= 0f) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean usedShader = false;
        // RuntimeShader only renders on a hardware-accelerated canvas, so software canvases go
        // straight to the plain bitmap draw.
        if (canShader() && canvas.isHardwareAccelerated()) {
            try {
                // A new shader is built per call; any failure while creating it or setting a
                // uniform falls through to the plain bitmap draw.
                RuntimeShader shader = new RuntimeShader(REFRACTION);
                shader.setInputShader("uContent", new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                shader.setFloatUniform("uOrigin", rect.left, rect.top);
                shader.setFloatUniform("uSize", rect.width(), rect.height());
                // The shader's box radius is clamped to half the shorter side, e.g. a 200x80 rect
                // with radius 60 uses 40.
                shader.setFloatUniform("uCornerRadius", Math.min(cornerRadius,
                        Math.min(rect.width(), rect.height()) * 0.5f));
                // Kept at least 1 because the shader divides distance by this height.
                shader.setFloatUniform("uRefractionHeight", Math.max(1f, refractionHeight));
                shader.setFloatUniform("uRefractionAmount", refractionAmount);
                shader.setFloatUniform("uDepthEffect", 1f);
                shader.setFloatUniform("uDispersion", dispersion * 0.12f);
                // The shader needs the inverse scale to map canvas points back into capture
                // pixels; with captureScale 0.5 a point 100 px right of the capture origin samples
                // capture x = 200, and the 0.05 floor caps the inverse at 20.
                shader.setFloatUniform("uCaptureScale", 1f / Math.max(0.05f, captureScale));
                shader.setFloatUniform("uCaptureOrigin", captureOffsetX, captureOffsetY);
                // Colour components are passed as 0..1 values, and the alpha becomes the weight
                // for mixing each sample toward the blend colour.
                shader.setFloatUniform("uBlendColor", Color.red(blendColor) / 255f,
                        Color.green(blendColor) / 255f, Color.blue(blendColor) / 255f,
                        Color.alpha(blendColor) / 255f);
                paint.setShader(shader);
                usedShader = true;
            } catch (Throwable t) {
                usedShader = false;
            }
        }
        // Maps capture pixel (u, v) to canvas (u * scale + offX, v * scale + offY), the inverse of
        // the shader's lookup, but applies no refraction or tint.
        if (!usedShader) {
            lastPath = "fallback";
            paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            Matrix fb = new Matrix();
            fb.postScale(captureScale, captureScale);
            fb.postTranslate(captureOffsetX, captureOffsetY);
            paint.getShader().setLocalMatrix(fb);
        }
        int restore = -1;
        // Clips to the Squircle outline only when asked; otherwise the full rect is filled, which
        // the shader route masks outside its own rounded box but the plain draw does not.
        if (squircleClip) {
            restore = canvas.save();
            Path p = new Path();
            Squircle.rect(p, rect, cornerRadius);
            canvas.clipPath(p);
        }
        canvas.drawRect(rect, paint);
        // Restores only when a save was made above, leaving the canvas state as the caller left
        // it.
        if (restore >= 0) canvas.restoreToCount(restore);
        lastPath = usedShader ? "paint+refraction" : "fallback";
    }

    // Draws a blurred bitmap, scaled and offset, into dst.
    static void drawBlurredRect(Canvas canvas, Bitmap blur, float offX, float offY,
                                float scale, RectF dst) {
        // Uses the same scale-then-offset mapping as the drawGlass plain draw and fills dst with
        // no clipping or rounding.
        if (blur == null || blur.isRecycled()) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader shader = new BitmapShader(blur, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix mat = new Matrix();
        mat.postScale(scale, scale);
        mat.postTranslate(offX, offY);
        shader.setLocalMatrix(mat);
        p.setShader(shader);
        canvas.drawRect(dst, p);
    }

    /**
     * Returns false without drawing when the canvas is not hardware-accelerated or anything
     * throws, so the caller can pick another way to draw the edge; true means the highlight was
     * drawn.
     */
    static boolean drawEdgeHighlight(Canvas canvas, RectF rect, float cornerRadius,
                                     float lightX, float lightY, float edgeWidth,
                                     float opacity, float shadowOpacity,
                                     float refraction, float dispersion) {
        if (!canShader() || !canvas.isHardwareAccelerated()) return false;
        try {
            RuntimeShader shader = new RuntimeShader(EDGE);
            shader.setFloatUniform("uOrigin", rect.left, rect.top);
            shader.setFloatUniform("uSize", rect.width(), rect.height());
            // Unlike drawGlass, the radius is passed through unclamped.
            shader.setFloatUniform("uCornerRadius", cornerRadius);
            shader.setFloatUniform("uLightDir", lightX, lightY);
            shader.setFloatUniform("uEdgeWidth", Math.max(1f, edgeWidth));
            shader.setFloatUniform("uRefraction", refraction);
            shader.setFloatUniform("uEdgeAlpha", opacity * 0.56f);
            shader.setFloatUniform("uEdgeShadow", shadowOpacity * 0.34f);
            shader.setFloatUniform("uDispersion", dispersion * 0.16f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            // Drawn one pixel wider on every side so the shader's antialiased coverage, which
            // fades over 0.75 px outside the shape, is not cut off.
            canvas.drawRect(rect.left - 1f, rect.top - 1f, rect.right + 1f, rect.bottom + 1f, paint);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Stacks seven Squircle layers from the widest to the narrowest, each pushed down by blur / 2
     * and spread less vertically than horizontally; overlapping layers add up toward the centre.
     * The widest layer (t = 1) is fully transparent, and the narrowest (t = 1/7) gets (6/7) *
     * opacity / 7 * 2.2, about 0.27 of opacity.
     */
    static void drawShadow(Canvas canvas, RectF rect, float radius, float blur,
                           int color, float opacity) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int layers = 7;
        for (int i = layers; i >= 1; i--) {
            float t = i / (float) layers;
            float spread = blur * t;
            p.setColor(color(color, (1f - t) * opacity / layers * 2.2f));
            Path path = new Path();
            Squircle.rect(path, new RectF(rect.left - spread, rect.top - spread * 0.55f + blur * 0.5f,
                    rect.right + spread, rect.bottom + spread * 0.55f + blur * 0.5f), spread + radius);
            canvas.drawPath(path, p);
        }
    }

    /**
     * Vertical gradient from color at alpha down to transparent over heightRatio of the height,
     * clamped transparent below that, inside a Squircle whose radius is half the shorter side.
     */
    static void drawTopGloss(Canvas canvas, RectF rect, float heightRatio,
                             int color, float alpha) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(
                0, rect.top, 0, rect.top + rect.height() * heightRatio,
                new int[]{color(color, alpha), color(color, 0f)},
                null, Shader.TileMode.CLAMP));
        Path path = new Path();
        Squircle.rect(path, rect, Math.min(rect.height(), rect.width()) / 2f);
        canvas.drawPath(path, p);
    }

    /**
     * Scales the base colour's own alpha by a factor clamped to 0..1 and keeps its RGB, e.g.
     * 0x80FFFFFF with 0.5 gives 0x40FFFFFF.
     */
    private static int color(int base, float alpha) {
        int a = Math.round(Color.alpha(base) * Math.max(0f, Math.min(1f, alpha)));
        return (base & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Always true here, so the shader routes depend only on hardware acceleration and on not
     * throwing.
     */
    static boolean canShader() {
        return true;
    }

    private static int clampI(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

    /**
     * Per pixel, finds the signed distance to a rounded box centred in the rect. Outside it
     * returns transparent; deeper than uRefractionHeight it returns the tinted capture unchanged.
     * In the band between, the pixel is displaced along the box normal blended with the direction
     * from the centre, by circleMap(1 - depth) * amount * fade, where fade is one minus smoothstep
     * of depth. At the edge (depth 0) that is the full amount; at depth 0.5 it is about 0.134 *
     * 0.5 = 0.067 of it. Red and blue are sampled offset outward and inward for dispersion, which
     * grows toward the corners, and the output is always opaque.
     */
    private static final String REFRACTION =
            "uniform shader uContent;\n"
            + "uniform float uCaptureScale;\n"
            + "uniform float2 uCaptureOrigin;\n"
            + "uniform float2 uOrigin;\n"
            + "uniform float2 uSize;\n"
            + "uniform float uCornerRadius;\n"
            + "uniform float uRefractionHeight;\n"
            + "uniform float uRefractionAmount;\n"
            + "uniform float uDepthEffect;\n"
            + "uniform float uDispersion;\n"
            + "uniform float4 uBlendColor;\n"
            + "\n"
            + "float sdRoundedBox(float2 sdP, float2 sdH, float sdR) {\n"
            + "  float2 sdQ = abs(sdP) - sdH + float2(sdR);\n"
            + "  return min(max(sdQ.x, sdQ.y), 0.0) + length(max(sdQ, 0.0)) - sdR;\n"
            + "}\n"
            + "\n"
            + "float2 gradRoundedBox(float2 gbP, float2 gbH, float gbR) {\n"
            + "  float2 gbQ = abs(gbP) - gbH + float2(gbR);\n"
            + "  float2 gbS = sign(gbP);\n"
            + "  gbS.x = gbS.x == 0.0 ? 1.0 : gbS.x;\n"
            + "  gbS.y = gbS.y == 0.0 ? 1.0 : gbS.y;\n"
            + "  if (gbQ.x >= 0.0 || gbQ.y >= 0.0) {\n"
            + "    return gbS * normalize(max(gbQ, 0.0) + float2(0.0001));\n"
            + "  }\n"
            + "  float gbGx = step(gbQ.y, gbQ.x);\n"
            + "  return gbS * float2(gbGx, 1.0 - gbGx);\n"
            + "}\n"
            + "\n"
            + "float circleMap(float cmX) {\n"
            + "  return 1.0 - sqrt(max(1.0 - cmX * cmX, 0.0));\n"
            + "}\n"
            + "\n"
            + "half4 sampleContent(float2 scCoord) {\n"
            + "  half4 scC = uContent.eval((scCoord - uCaptureOrigin) * uCaptureScale);\n"
            + "  return half4(mix(scC.rgb, half3(uBlendColor.rgb), half(uBlendColor.a)), 1.0);\n"
            + "}\n"
            + "\n"
            + "half4 main(float2 fragCoord) {\n"
            + "  float2 mHalf = uSize * 0.5;\n"
            + "  float2 mP = fragCoord - uOrigin - mHalf;\n"
            + "  float mSd = sdRoundedBox(mP, mHalf, uCornerRadius);\n"
            + "  if (mSd > 0.0) {\n"
            + "    return half4(0.0);\n"
            + "  }\n"
            + "  if (-mSd >= uRefractionHeight) {\n"
            + "    return sampleContent(fragCoord);\n"
            + "  }\n"
            + "  float mDepth = clamp(-min(mSd, 0.0) / uRefractionHeight, 0.0, 1.0);\n"
            + "  float mFade = 1.0 - mDepth * mDepth * (3.0 - 2.0 * mDepth);\n"
            + "  float mDisp = circleMap(1.0 - mDepth) * uRefractionAmount * mFade;\n"
            + "  float2 mCenterDir = normalize(mP + float2(0.0001));\n"
            + "  float2 mNormal = normalize(\n"
            + "      gradRoundedBox(mP, mHalf, uCornerRadius)\n"
            + "      + uDepthEffect * mFade * mCenterDir);\n"
            + "  float2 mRefracted = fragCoord + mNormal * mDisp;\n"
            + "  float mPosF = abs(mP.x * mP.y) / max(mHalf.x * mHalf.y, 1.0);\n"
            + "  float2 mCa = mDisp * mNormal * uDispersion * (0.4 + 0.6 * mPosF);\n"
            + "  half mR = sampleContent(mRefracted + mCa).r;\n"
            + "  half4 mC = sampleContent(mRefracted);\n"
            + "  half mB = sampleContent(mRefracted - mCa).b;\n"
            + "  return half4(half3(mR, mC.g, mB), 1.0);\n"
            + "}\n";

    /**
     * Finds the rounded box's normal by central differences of its distance field and compares it
     * with the normalised light direction. Sides facing the light get a warm highlight, opposite
     * sides a cool shadow, and both are weighted by an edge ramp from -uEdgeWidth to 0 raised to
     * 2.2. A wider inner band scaled by uRefraction adds glow where that ramp is low. Coverage
     * fades over ±0.75 px around the outline, and colour and alpha are both multiplied by it,
     * giving premultiplied output.
     */
    private static final String EDGE =
            "uniform float2 uOrigin;\n"
            + "uniform float2 uSize;\n"
            + "uniform float uCornerRadius;\n"
            + "uniform float2 uLightDir;\n"
            + "uniform float uEdgeWidth;\n"
            + "uniform float uRefraction;\n"
            + "uniform float uEdgeAlpha;\n"
            + "uniform float uEdgeShadow;\n"
            + "uniform float uDispersion;\n"
            + "\n"
            + "float sdRoundedBoxE(float2 seP, float2 seH, float seR) {\n"
            + "  float2 seQ = abs(seP) - seH + float2(seR);\n"
            + "  return min(max(seQ.x, seQ.y), 0.0) + length(max(seQ, 0.0)) - seR;\n"
            + "}\n"
            + "\n"
            + "float edgeCoverage(float ecD) {\n"
            + "  return 1.0 - smoothstep(-0.75, 0.75, ecD);\n"
            + "}\n"
            + "\n"
            + "float3 edgeGeometry(float2 egP, float2 egH, float egR,\n"
            + "                    float egW, float2 egL) {\n"
            + "  float egD = sdRoundedBoxE(egP, egH, egR);\n"
            + "  float2 egDx = float2(1.0, 0.0);\n"
            + "  float2 egDy = float2(0.0, 1.0);\n"
            + "  float2 egN = normalize(float2(\n"
            + "      sdRoundedBoxE(egP + egDx, egH, egR) - sdRoundedBoxE(egP - egDx, egH, egR),\n"
            + "      sdRoundedBoxE(egP + egDy, egH, egR) - sdRoundedBoxE(egP - egDy, egH, egR)\n"
            + "  ) + float2(0.0001));\n"
            + "  float egF = dot(egN, normalize(egL));\n"
            + "  float egEdge = pow(smoothstep(-egW, 0.0, egD), 2.2);\n"
            + "  return float3(egD, egF, egEdge);\n"
            + "}\n"
            + "\n"
            + "half4 main(float2 fragCoord) {\n"
            + "  float2 eHalf = uSize * 0.5;\n"
            + "  float2 eP = fragCoord - uOrigin - eHalf;\n"
            + "  float3 eGeo = edgeGeometry(eP, eHalf, uCornerRadius, uEdgeWidth, uLightDir);\n"
            + "  float eD = eGeo.x;\n"
            + "  float eCov = edgeCoverage(eD);\n"
            + "  if (eCov <= 0.0) return half4(0.0);\n"
            + "  float eFacing = eGeo.y;\n"
            + "  float eEdge = eGeo.z;\n"
            + "  float eBright = max(eFacing, 0.0) * eEdge * uEdgeAlpha;\n"
            + "  float eOpposite = max(-eFacing, 0.0) * eEdge * uEdgeShadow;\n"
            + "  float eBand = pow(smoothstep(-uEdgeWidth * 2.2, -uEdgeWidth * 0.25, eD), 2.0)\n"
            + "      * (1.0 - eEdge) * uRefraction;\n"
            + "  float eDisp = eFacing * eEdge * uDispersion * 0.22;\n"
            + "  float eAlpha = clamp(eBright + eOpposite + eBand, 0.0, 1.0);\n"
            + "  float3 ePrimary = float3(1.0 + max(eDisp, 0.0), 0.99,\n"
            + "      0.96 + max(-eDisp, 0.0)) * (eBright + eBand * 0.45);\n"
            + "  float3 eSecondary = float3(0.92, 0.96, 1.0) * eOpposite;\n"
            + "  return half4(half3((ePrimary + eSecondary) * eCov), half(eAlpha * eCov));\n"
            + "}\n";
}
