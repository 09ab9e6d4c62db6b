/*
 * Blurs whatever a View draws and recolors it into a frosted-glass layer held in a hardware
 * RenderNode. The constructor compiles the shader, sets one of two uniform presets and attaches a
 * blur-then-shader effect chain to the node once. capture then re-records a w×h window of the
 * target view into that node, and draw replays it onto a hardware-accelerated canvas. draw does
 * nothing until a capture has completed, and both methods do nothing when the effect could not be
 * built.
 */
package io.github.evrito.hyperhand;

import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.view.View;

/**
 * 毛玻璃效果：先对录制内容做高斯模糊，再由 RuntimeShader 依次做三层颜色混合：
 *
 * <pre>
 *   RenderEffect.createChainEffect(
 *       RenderEffect.createRuntimeShaderEffect(shader, "content"),             // 外层：颜色混合
 *       RenderEffect.createBlurEffect(blurRadius, blurRadius, CLAMP));         // 内层：模糊
 * </pre>
 *
 * 混合链：
 *   第 1 层 = ColorBurn / ColorDodge（c1, a1，预乘公式）
 *   第 2 层 = LinearLight（c2, a2，反预乘后计算）
 *   第 3 层 = mix(第 2 层, labColor(第 2 层, c3.r, c3.g), a3)
 *   输出按合成后的 alpha 预乘
 *
 * RuntimeShader 不可用时 {@link #usable()} 为 false。
 */
final class GlassNode {

    // 片元 shader：把 Burn/Dodge、LinearLight、Lab 三层串起来，输出预乘颜色
    private static final String FRAG =
            "uniform shader content;\n"
          + "uniform float3 c1;\n"
          + "uniform float a1;\n"
          + "uniform float isDodge;\n"   // 0=ColorBurn，1=ColorDodge
          + "uniform float3 c2;\n"
          + "uniform float a2;\n"
          + "uniform float3 c3;\n"
          + "uniform float a3;\n\n"
          // ============ ColorBurn / ColorDodge 组件 ============
          + "float guarded_divide(float a, float b) {\n"
          + "  return abs(b) < 1e-6 ? 0.0 : a / b;\n"
          + "}\n"
          + "float color_burn_component(float2 s, float2 d) {\n"
          + "  float delta = abs(s.x) >= 1e-6\n"
          + "      ? d.y - min(d.y, guarded_divide((d.y - d.x) * s.y, s.x))\n"
          + "      : 0.0;\n"
          + "  return delta * s.y + s.x * (1.0 - d.y) + d.x * (1.0 - s.y);\n"
          + "}\n"
          + "float color_dodge_component(float2 s, float2 d) {\n"
          + "  float delta = min(d.y, abs(s.y - s.x) >= 1e-6\n"
          + "      ? guarded_divide(d.x * s.y, s.y - s.x) : d.y);\n"
          + "  return delta * s.y + s.x * (1.0 - d.y) + d.x * (1.0 - s.y);\n"
          + "}\n"
          // ============ LinearLight 工具 ============
          + "float llight(float base, float blend) {\n"
          + "  return blend < 0.5 ? max(base + 2.0 * blend - 1.0, 0.0)\n"
          + "                     : min(base + 2.0 * (blend - 0.5), 1.0);\n"
          + "}\n"
          + "float3 llight3(float3 base, float3 blend) {\n"
          + "  return float3(llight(base.r, blend.r), llight(base.g, blend.g),\n"
          + "                llight(base.b, blend.b));\n"
          + "}\n"
          // ============ 轻量 Lab 工具 ============
          + "float3 rgb2xyz(float3 c) {\n"
          + "  c.r = c.r > 0.04045 ? pow((c.r + 0.055) / 1.055, 2.4) : c.r / 12.92;\n"
          + "  c.g = c.g > 0.04045 ? pow((c.g + 0.055) / 1.055, 2.4) : c.g / 12.92;\n"
          + "  c.b = c.b > 0.04045 ? pow((c.b + 0.055) / 1.055, 2.4) : c.b / 12.92;\n"
          + "  c *= 100.0;\n"
          + "  return float3(\n"
          + "      c.r * 0.4124 + c.g * 0.3576 + c.b * 0.1805,\n"
          + "      c.r * 0.2126 + c.g * 0.7152 + c.b * 0.0722,\n"
          + "      c.r * 0.0193 + c.g * 0.1192 + c.b * 0.9505);\n"
          + "}\n"
          + "float3 xyz2lab(float3 c) {\n"
          + "  float3 w = float3(95.047, 100.0, 108.883);\n"
          + "  c /= w;\n"
          + "  c.x = c.x > 0.008856 ? pow(c.x, 1.0 / 3.0) : 7.787 * c.x + 16.0 / 116.0;\n"
          + "  c.y = c.y > 0.008856 ? pow(c.y, 1.0 / 3.0) : 7.787 * c.y + 16.0 / 116.0;\n"
          + "  c.z = c.z > 0.008856 ? pow(c.z, 1.0 / 3.0) : 7.787 * c.z + 16.0 / 116.0;\n"
          + "  return float3(116.0 * c.y - 16.0, 500.0 * (c.x - c.y), 200.0 * (c.y - c.z));\n"
          + "}\n"
          + "float3 rgb2lab(float3 c) { return xyz2lab(rgb2xyz(c)); }\n"
          + "float3 lab2xyz(float3 lab) {\n"
          + "  float y = (lab.x + 16.0) / 116.0;\n"
          + "  float x = lab.y / 500.0 + y;\n"
          + "  float z = y - lab.z / 200.0;\n"
          + "  y = pow(y, 3.0) > 0.008856 ? pow(y, 3.0) : (y - 16.0 / 116.0) / 7.787;\n"
          + "  x = pow(x, 3.0) > 0.008856 ? pow(x, 3.0) : (x - 16.0 / 116.0) / 7.787;\n"
          + "  z = pow(z, 3.0) > 0.008856 ? pow(z, 3.0) : (z - 16.0 / 116.0) / 7.787;\n"
          + "  float3 w = float3(95.047, 100.0, 108.883);\n"
          + "  return float3(x * w.x, y * w.y, z * w.z);\n"
          + "}\n"
          + "float3 xyz2rgb(float3 xyz) {\n"
          + "  xyz /= 100.0;\n"
          + "  float r = xyz.x * 3.2406 + xyz.y * -1.5372 + xyz.z * -0.4986;\n"
          + "  float g = xyz.x * -0.9689 + xyz.y * 1.8758 + xyz.z * 0.0415;\n"
          + "  float b = xyz.x * 0.0557 + xyz.y * -0.2040 + xyz.z * 1.0570;\n"
          + "  r = r > 0.0031308 ? 1.055 * pow(r, 1.0 / 2.4) - 0.055 : 12.92 * r;\n"
          + "  g = g > 0.0031308 ? 1.055 * pow(g, 1.0 / 2.4) - 0.055 : 12.92 * g;\n"
          + "  b = b > 0.0031308 ? 1.055 * pow(b, 1.0 / 2.4) - 0.055 : 12.92 * b;\n"
          + "  return float3(clamp(r, 0.0, 1.0), clamp(g, 0.0, 1.0), clamp(b, 0.0, 1.0));\n"
          + "}\n"
          + "float3 lab2rgb(float3 lab) { return xyz2rgb(lab2xyz(lab)); }\n"
          + "float3 labColor(float3 c, float m, float n) {\n"
          + "  float3 lab = rgb2lab(c);\n"
          + "  lab.x = (n - m) * lab.x + m * 100.0;\n"
          + "  return lab2rgb(lab);\n"
          + "}\n\n"
          // ============ 主流程 ============
          + "half4 main(float2 xy) {\n"
          + "  half4 src = content.eval(xy);\n"
          + "  float a = src.a;\n"
          + "  if (a <= 0.0039) return half4(0.0);\n"
          + "  float3 cp = float3(src.rgb);   // 预乘\n"
          + "  // ---- 第 1 层：ColorBurn / ColorDodge（标准族，预乘公式） ----\n"
          + "  float3 out1;\n"
          + "  out1.r = isDodge > 0.5\n"
          + "      ? color_dodge_component(float2(c1.r, a1), float2(cp.r, a))\n"
          + "      : color_burn_component(float2(c1.r, a1), float2(cp.r, a));\n"
          + "  out1.g = isDodge > 0.5\n"
          + "      ? color_dodge_component(float2(c1.g, a1), float2(cp.g, a))\n"
          + "      : color_burn_component(float2(c1.g, a1), float2(cp.g, a));\n"
          + "  out1.b = isDodge > 0.5\n"
          + "      ? color_dodge_component(float2(c1.b, a1), float2(cp.b, a))\n"
          + "      : color_burn_component(float2(c1.b, a1), float2(cp.b, a));\n"
          + "  float aOut = a1 + (1.0 - a1) * a;\n"
          + "  // ---- 第 2 层：LinearLight（自定义族，反预乘进、预乘出） ----\n"
          + "  float3 cur = aOut > 0.0001 ? out1 / aOut : float3(0.0);\n"
          + "  float3 l2 = llight3(cur, c2) * a2 + cur * (1.0 - a2);\n"
          + "  // ---- 第 3 层：Lab（mix(cur, labColor(cur, m, n), a3)） ----\n"
          + "  float3 l3 = mix(l2, labColor(l2, c3.r, c3.g), a3);\n"
          + "  return half4(l3 * aOut, aOut);\n"
          + "}\n";

    private final RenderNode node;
    private final RenderEffect chain;        // 复用：先 blur，再 RuntimeShader
    /**
     * pad is only stored and handed back by pad(); nothing in this class uses it to size or offset
     * the recording.
     */
    private final int pad;
    /**
     * usable is assigned only in the constructor, so if the chain fails to build, every later
     * capture and draw on this instance returns at once.
     */
    private boolean usable;
    /**
     * width and height hold the size of the last completed capture and stay 0 until then, which
     * keeps draw from replaying a node that was never recorded.
     */
    private int width, height;

    GlassNode(boolean dark, float blurRadius, int pad) {
        this.node = new RenderNode("hh-glass");
        this.pad = pad;
        RenderEffect built = null;
        try {
            // Any Throwable is caught below, so a shader compile error, a uniform name FRAG does
            // not declare, or RuntimeShader being absent before API 33 all leave chain null
            // instead of throwing from the constructor.
            RuntimeShader shader = new RuntimeShader(FRAG);
            // 两套预设：true 用 ColorDodge 提亮，false 用 ColorBurn 压暗
            if (dark) {
                shader.setFloatUniform("c1", 0.5694733f, 0.5694733f, 0.5694733f);
                shader.setFloatUniform("a1", 230f / 255f);    // ColorDodge
                shader.setFloatUniform("isDodge", 1.0f);
                // Dark preset layer 2: c2 ≈ 0.902 is above 0.5, so LinearLight adds 2×(0.902−0.5)
                // ≈ 0.804, capped at 1. a2 ≈ 0.302 then blends that with the input, so an
                // unpremultiplied channel of 0.2 becomes 0.302×1 + 0.698×0.2 ≈ 0.44.
                shader.setFloatUniform("c2", 230f / 255f, 230f / 255f, 230f / 255f);
                shader.setFloatUniform("a2", 77f / 255f);     // LinearLight
                // c3 carries the Lab remap bounds in r and g, and its b is unused. labColor sets
                // L' = (g−r)·L + 100·r, so L = 50 becomes about 0.859×50 + 10.2 ≈ 53.1, and the
                // whole 0–100 range is squeezed into about 10.2–96.1. a3 = 1 makes layer 3 replace
                // layer 2 outright.
                shader.setFloatUniform("c3", 26f / 255f, 245f / 255f, 0f);
                shader.setFloatUniform("a3", 1f);             // Lab 强度
            } else {
                shader.setFloatUniform("c1", 0.23215687f, 0.23215687f, 0.23215687f);
                shader.setFloatUniform("a1", 204f / 255f);    // ColorBurn
                shader.setFloatUniform("isDodge", 0.0f);
                // In the light preset a2 is 1, so LinearLight fully replaces its input. c2 ≈ 0.31
                // is below 0.5, which gives max(base − 0.38, 0): a channel of 0.5 drops to about
                // 0.12, and anything at or below 0.38 goes to 0.
                shader.setFloatUniform("c2", 79f / 255f, 79f / 255f, 79f / 255f);
                shader.setFloatUniform("a2", 255f / 255f);
                // With g = 242/255 the same remap maps L into about 10.2–94.9.
                shader.setFloatUniform("c3", 26f / 255f, 242f / 255f, 0f);
                shader.setFloatUniform("a3", 1f);
            }
            // CLAMP repeats edge pixels past the recorded bounds, so the blur does not pull
            // transparent black in at the borders of the w×h window.
            RenderEffect blur = RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP);
            // The child name must match the uniform shader content declared in FRAG; content.eval
            // then samples the blurred output.
            RenderEffect shaderEffect = RenderEffect.createRuntimeShaderEffect(shader, "content");
            // createChainEffect applies its second argument first, so the shader recolors the
            // already blurred pixels; swapping the arguments would blur the recolored image
            // instead.
            built = RenderEffect.createChainEffect(shaderEffect, blur);
        } catch (Throwable t) {
            built = null;
        }
        this.chain = built;
        this.usable = chain != null;
        if (usable) node.setRenderEffect(chain);
    }

    boolean usable() { return usable; }
    int pad() { return pad; }

    /**
     * 把目标 View 当前画面录制到 RenderNode：画布原点平移到 (-offX, -offY) 后绘制，
     * 尺寸变化时重设 RenderNode 的位置。
     */
    void capture(View target, int offX, int offY, int w, int h) {
        // Non-positive sizes return before width and height change, so the previous recording
        // stays in place and draw keeps replaying it.
        if (!usable || w <= 0 || h <= 0) return;
        // The node always sits at (0, 0), so the destination canvas's current transform decides
        // where draw places it.
        if (node.getWidth() != w || node.getHeight() != h) {
            node.setPosition(0, 0, w, h);
        }
        // The finally pairs beginRecording with endRecording even when target.draw throws; in that
        // case the exception propagates and width and height keep their old values.
        RecordingCanvas c = node.beginRecording(w, h);
        try {
            // 把画布原点平移到 (-offX, -offY)，让 (offX, offY) 处的内容落在录制区域左上角
            c.translate(-offX, -offY);
            // With offX = 40 and offY = 100, target pixel (40, 100) is drawn at the node's (0, 0),
            // so the w×h bounds cover the target from x 40 to 40+w and y 100 to 100+h.
            target.draw(c);
        } finally {
            node.endRecording();
        }
        this.width = w;
        this.height = h;
    }

    /** 在指定绘制画布上播放已录好的 RenderNode（硬件加速 Canvas 才生效） */
    void draw(Canvas to) {
        if (!usable || width <= 0 || height <= 0) return;
        // A software canvas, such as one backed by a Bitmap, gets nothing drawn; there is no
        // fallback rendering.
        if (!to.isHardwareAccelerated()) return;
        to.drawRenderNode(node);
    }
}
