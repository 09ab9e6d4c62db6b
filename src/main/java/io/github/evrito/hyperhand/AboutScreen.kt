/*
 * Builds the About page: an animated four-point color wash fills the background, a lazy list
 * scrolls over it, and a floating header with the logo, name and version fades out as the list's
 * first spacer item scrolls away. A frame loop writes elapsed seconds into a float state that only
 * the wash's draw lambda reads. The list state yields a 0..1 scroll progress that drives the wash
 * alpha, the staggered fades of the header rows and the scaffold title's visibility. The header
 * measures itself and feeds that height back into the spacer, so list content starts just below
 * it. Where runtime shaders are available, the wash is recorded into a backdrop layer that the
 * logo and title sample through a texture blur; otherwise both render plainly and the wash falls
 * back to radial gradients.
 */
package io.github.evrito.hyperhand

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.net.Uri
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.rememberTopAppBarState
import top.yukonga.miuix.kmp.blur.BlendColorEntry
import top.yukonga.miuix.kmp.blur.BlurBlendMode
import top.yukonga.miuix.kmp.blur.BlurDefaults
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.blur.isRuntimeShaderSupported
import top.yukonga.miuix.kmp.blur.textureBlur
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * "关于"页。
 */
@Composable
fun AboutScreen(
    statusInsetPx: Int,
    bottomInsetPx: Int,
    onOpenCredits: () -> Unit,
) {
    // hyperColors supplies the bg, title, summary and primary colors and the night flag; the night
    // flag picks the wash keyframes and the blur blend colors.
    val colors = hyperColors
    val context = LocalContext.current
    val density = LocalDensity.current

    // 背景水彩渐变的动画时间（秒）
    val bgTime = remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so the loop starts once when the page enters composition and is cancelled
    // when it leaves; recomposition never restarts it.
    LaunchedEffect(Unit) {
        // The first frame's timestamp becomes the origin, so bgTime starts at 0 seconds; a frame
        // 2500 ms later stores 2.5.
        val start = withFrameMillis { it }
        // Only the wash's draw block reads this state, through the time provider, so each frame
        // invalidates drawing of that Canvas rather than recomposing the page. Marked as an
        // infinite animation, so a host that disallows those (a UI test) ends the loop.
        while (true) withInfiniteAnimationFrameMillis { bgTime.floatValue = (it - start) / 1000f }
    }

    // 供纹理模糊取样的页面背景层（仅在支持 RuntimeShader 时创建）
    val pageBackdrop = if (isRuntimeShaderSupported()) {
        // The recorded layer paints the page color first and the wash over it, so blurred samples
        // stay opaque even while the wash fades out with scrolling.
        rememberLayerBackdrop { drawRect(colors.bg); drawContent() }
    } else {
        // With no backdrop, the header skips textureBlur and the wash skips layerBackdrop.
        null
    }
    // Keyed on the night flag, so the blend list is rebuilt only when the theme switches.
    val blurColors = remember(colors.night) { aboutBlendColors(colors.night) }

    val listState = rememberLazyListState()
    // Its nested-scroll connection is attached to the list below, so list scrolling also drives
    // the top bar.
    val scrollBehavior = MiuixScrollBehavior(rememberTopAppBarState())

    // 280dp is only a first guess at the header height; onSizeChanged on the header overwrites it
    // after the first layout, which resizes the spacer item.
    var logoHeight by remember { mutableStateOf(280.dp) }
    // Added both to the header's top padding and to the spacer height; the two uses must stay
    // equal or list content and header drift apart.
    val galleryHeight = 52.dp

    // derivedStateOf wraps the list reads, so readers see a change only when the computed progress
    // itself changes.
    val scrollProgress by remember { derivedStateOf {
        // Once the spacer has scrolled fully off the top, progress is pinned to 1.
        if (listState.firstVisibleItemIndex > 0) return@derivedStateOf 1f
        // The spacer is found by key among the visible items; before the first layout nothing is
        // visible and progress is 0.
        val header = listState.layoutInfo.visibleItemsInfo.find { it.key == LOGO_SPACER_KEY }
        // The size > 0 guard avoids dividing by zero; a 600 px spacer scrolled by 150 px gives
        // 0.25.
        if (header != null && header.size > 0) {
            (listState.firstVisibleItemScrollOffset.toFloat() / header.size).coerceIn(0f, 1f)
        } else 0f
    }
    }

    // 下滑进度交互属性（文字和 Logo 层依次缩小渐隐）
    val fadeScaffold = if (scrollProgress >= 1f) 1f else 0f
    // Each ramp spans 0.15 of progress, staggered: summary from 0.05 to 0.20, title from 0.20 to
    // 0.35, logo from 0.35 to 0.50. At progress 0.275 the summary is gone, the title is at 0.5 and
    // the logo is untouched.
    val fadeSummary = ((scrollProgress - 0.05f) / 0.15f).coerceIn(0f, 1f)
    // The scaffold title switches on only at progress 1, and this header title is fully faded from
    // 0.35 on, so the two titles are never visible together.
    val fadeTitle = ((scrollProgress - 0.20f) / 0.15f).coerceIn(0f, 1f)
    // Each fade value sets the alpha to 1 - fade and a scale that shrinks by at most 5%.
    val fadeLogo = ((scrollProgress - 0.35f) / 0.15f).coerceIn(0f, 1f)

    // Resolved during composition because it reads the current language; the click handler only
    // uses the captured string.
    val usage = usageUrl()
    val title = stringResource(R.string.main_003)

    // The page color lies under everything, so this plain background is what remains as the wash
    // fades to alpha 0.
    Box(Modifier.fillMaxSize().background(colors.bg)) {
        // ── 渲染底层 Miuix 背景特效 ───────────────────────────────────────────
        MiuixWashBackground(
            time = { bgTime.floatValue },
            night = colors.night,
            modifier = Modifier
                .fillMaxSize()
                .then(if (pageBackdrop != null) Modifier.layerBackdrop(pageBackdrop) else Modifier)
                .graphicsLayer { alpha = (1f - scrollProgress).coerceIn(0f, 1f) } // 随滚动淡出背景
        )

        // ── 架设 Miuix 标准壳体 ──────────────────────────────────────────────
        HyperScaffold(
            title = title,
            collapse = fadeScaffold,
            plain = true,
            containerColor = Color.Transparent,
            scrollBehavior = scrollBehavior,
        ) { inner ->
            val topPad = inner.calculateTopPadding()
            // The list and the floating header share this box; the header is placed after the
            // list, so it draws on top.
            Box(modifier = Modifier.fillMaxSize()) {
                // Top padding comes from the scaffold so the first item starts below the bar;
                // bottom spacing is handled inside the last item.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(scrollBehavior.nestedScrollConnection),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = topPad,
                        end = 16.dp,
                    )
                ) {
                    // 为悬浮的 Logo 区预留高度
                    item(key = LOGO_SPACER_KEY) {
                        // Measured header plus the gallery gap, the extra top gap and 126dp of
                        // room; with the 280dp first guess that is 280 + 52 + 40 + 126 = 498dp.
                        // Scroll progress is measured against this item's height.
                        Spacer(Modifier.height(logoHeight + galleryHeight + HERO_EXTRA_TOP + 126.dp))
                    }

                    item(key = "about") {
                        // 该项至少占满一屏高度，使头部能够完全滚出
                        Box(modifier = Modifier) {
                            // This invisible full-height spacer makes the item at least one
                            // viewport tall, so the list can always scroll far enough for progress
                            // to reach 1 even though the real content is short.
                            Spacer(Modifier.fillParentMaxHeight())
                            // Adds the scaffold's bottom inset to 28dp so the footer clears any
                            // bottom bar.
                            Column(modifier = Modifier.padding(bottom = inner.calculateBottomPadding() + 28.dp)) {
                                // 开发者
                                SmallTitle(
                                    text = stringResource(R.string.about_001),
                                    modifier = Modifier.fillMaxWidth(),
                                    insideMargin = PaddingValues(14.dp, 14.dp, 28.dp, 6.dp),
                                )
                                // The click lambda is remembered per context, so recompositions
                                // pass the same instance to the card.
                                DeveloperCard(
                                    onClick = remember(context) {
                                        { openUrl(context, "https://git.example/dev") }
                                    },
                                )
                                Spacer(Modifier.height(12.dp))
                                // Four rows share one card; every row opens an external page
                                // through openUrl except the credits row, which calls back into
                                // navigation.
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    // 项目仓库
                                    ArrowPreference(
                                        title = stringResource(R.string.about_003),
                                        summary = stringResource(R.string.about_004),
                                        endActions = { EndText("GitHub") },
                                        onClick = {
                                            openUrl(context, "https://git.example/dev/HyperHand")
                                        },
                                    )
                                    // 致谢
                                    ArrowPreference(
                                        title = stringResource(R.string.about_005),
                                        summary = stringResource(R.string.about_006),
                                        onClick = onOpenCredits,
                                    )
                                    // 使用说明
                                    ArrowPreference(
                                        title = stringResource(R.string.about_008),
                                        summary = stringResource(R.string.about_009),
                                        endActions = { EndText(stringResource(R.string.usage_003)) },
                                        onClick = {
                                            openUrl(
                                                context,
                                                usage
                                            )
                                        },
                                    )
                                    // 开源许可
                                    ArrowPreference(
                                        title = stringResource(R.string.about_011),
                                        summary = stringResource(R.string.about_license_link),
                                        endActions = { EndText("MIT License") },
                                        onClick = {
                                            openUrl(context, "https://git.example/dev/HyperHand/blob/main/LICENSE")
                                        },
                                    )
                                }
                                Spacer(Modifier.height(12.dp))
                                // 底部版权
                                Text(
                                    text = "HyperHand · MIT License",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 12.dp),
                                    fontSize = MiuixTheme.textStyles.footnote1.fontSize,
                                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }

                // ── 悬浮在上层的头部 Logo 分区 ───────────────────────────────────────
                // 测量实际高度，回写给列表顶部的占位
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = topPad + HERO_EXTRA_TOP + galleryHeight)
                        .onSizeChanged { logoHeight = with(density) { it.height.toDp() } },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Logo 随滚动渐隐并微缩
                    val logoModifier = if (pageBackdrop != null) {
                        // The logo uses blur radius 200 and the title 150; both sample the same
                        // page backdrop with noise off and the theme's blend colors.
                        Modifier
                            .textureBlur(
                                backdrop = pageBackdrop,
                                shape = RectangleShape,
                                blurRadius = 200f,
                                noiseCoefficient = 0f,
                                colors = BlurDefaults.blurColors(blurColors),
                                contentBlendMode = BlendMode.DstIn,
                            )
                    } else {
                        Modifier
                    }
                    // The logo fades last; at fadeLogo 1 its alpha is 0 and its scale 0.95.
                    HeroLogo(
                        iconSize = 88.dp,
                        modifier = Modifier
                            .then(logoModifier)
                            .graphicsLayer {
                                alpha = 1f - fadeLogo
                                val s = 1f - fadeLogo * 0.05f
                                scaleX = s; scaleY = s
                            }
                    )
                    val titleModifier = if (pageBackdrop != null) {
                        Modifier
                            .textureBlur(
                                backdrop = pageBackdrop,
                                shape = RectangleShape,
                                blurRadius = 150f,
                                noiseCoefficient = 0f,
                                colors = BlurDefaults.blurColors(blurColors),
                                contentBlendMode = BlendMode.DstIn,
                            )
                    } else {
                        Modifier
                    }
                    // ── 主标题 ───────────────────────────────────────────
                    HyperTextLabel(
                        text = "HyperHand",
                        color = colors.title,
                        size = 40.sp,
                        weight = HyperWeight.extraBold,
                        lineHeight = 48.sp,
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .then(titleModifier)
                            .graphicsLayer {
                                alpha = 1f - fadeTitle
                                val s = 1f - fadeTitle * 0.05f
                                scaleX = s; scaleY = s
                            },
                    )
                    // ── 版本号 ─────────────────────────────────────────────
                    HyperTextLabel(
                        text = versionLabel(context),
                        color = colors.summary,
                        size = HyperText.sum,
                        lineHeight = 19.sp,
                        modifier = Modifier
                            .padding(top = 5.dp)
                            .graphicsLayer {
                                alpha = 1f - fadeSummary
                                val s = 1f - fadeSummary * 0.05f
                                scaleX = s; scaleY = s
                            },
                    )
                }
            }
        }
    }
}

/**
 * Right-hand label for preference rows, set in the theme's body2 size and actions color.
 */
@Composable
internal fun EndText(text: String) {
    Text(text = text, fontSize = MiuixTheme.textStyles.body2.fontSize, color = MiuixTheme.colorScheme.onSurfaceVariantActions)
}

@Composable
private fun DeveloperCard(onClick: () -> Unit) {
    // The whole card is clickable; the avatar fills the leading slot at 44dp.
    Card(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        BasicComponent(
            title = stringResource(R.string.about_data_top),
            summary = "example-dev",
            startAction = { DeveloperAvatar(iconSize = 44.dp) },
        )
    }
}

/**
 * English (language index 3) gets the English usage document; every other index gets the default one.
 */
@Composable
private fun usageUrl(): String =
    if (Lang.currentIndex(LocalContext.current) == 3)
        "https://git.example/dev/HyperHand/blob/main/docs/USAGE_EN.md"
    else
        "https://git.example/dev/HyperHand/blob/main/docs/USAGE.md"

private fun openUrl(context: Context, url: String) {
    // Any failure to start the view intent, such as no app that can handle the link, is swallowed,
    // so the tap then does nothing.
    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
}

/**
 * Formats the installed package as versionName(versionCode), e.g. 3.0.0 and 30000 give
 * "3.0.0(30000)"; if the lookup throws, a fixed label is returned instead.
 */
private fun versionLabel(context: Context): String = try {
    val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
    "${pkg.versionName}(${pkg.longVersionCode})"
} catch (_: Throwable) { "3.0.0(30000)" }

// ── Miuix 背景水彩渲染底层代码 ──────────────────────────────────────────
private const val OS3_FRAG = """
uniform float2 uResolution;
uniform float uAnimTime;
uniform float2 uP0;
uniform float2 uP1;
uniform float2 uP2;
uniform float2 uP3;
uniform float uRadius;
uniform float uNoiseScale;
uniform float uSaturateOffset;
uniform float uLightOffset;
uniform float4 uC0;
uniform float4 uC1;
uniform float4 uC2;
uniform float4 uC3;

float3 rgb2hsv(float3 c) {
  float4 K = float4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
  float4 p = mix(float4(c.bg, K.wz), float4(c.gb, K.xy), step(c.b, c.g));
  float4 q = mix(float4(p.xyw, c.r), float4(c.r, p.yzx), step(p.x, c.r));
  float d = q.x - min(q.w, q.y);
  float e = 1.0e-10;
  return float3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);
}

float3 hsv2rgb(float3 c) {
  float4 K = float4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);
  float3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);
  return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);
}

float hash21(float2 p) {
  float3 p3 = fract(float3(p.xyx) * 0.13);
  p3 += dot(p3, p3.yzx + 3.333);
  return fract((p3.x + p3.y) * p3.z);
}

float perlin(float2 x) {
  float2 i = floor(x);
  float2 f = fract(x);
  float a = hash21(i);
  float b = hash21(i + float2(1.0, 0.0));
  float c = hash21(i + float2(0.0, 1.0));
  float d = hash21(i + float2(1.0, 1.0));
  float2 u = f * f * (3.0 - 2.0 * f);
  return mix(a, b, u.x) + (c - a) * u.y * (1.0 - u.x) + (d - b) * u.x * u.y;
}

float gradientNoise(float2 uv) {
  return fract(52.9829189 * fract(dot(uv, float2(0.06711056, 0.00583715))));
}

float4 addPoint(float4 col, float2 uv, float2 pt, float4 pc) {
  float4 c = pc;
  c.rgb *= c.a;
  float pct = smoothstep(uRadius, 0.0, distance(uv, pt));
  col.rgb = mix(col.rgb, c.rgb, pct);
  col.a = mix(col.a, c.a, pct);
  return col;
}

vec4 main(vec2 fragCoord) {
  float2 vUv = fragCoord / uResolution;
  vUv.y = 1.0 - vUv.y;
  float noiseValue = perlin(vUv * uNoiseScale + float2(-uAnimTime, -uAnimTime));
  float4 color = float4(0.0);
  color = addPoint(color, vUv, uP0, uC0);
  color = addPoint(color, vUv, uP1, uC1);
  color = addPoint(color, vUv, uP2, uC2);
  color = addPoint(color, vUv, uP3, uC3);
  float opp = smoothstep(0.0, 1.0, noiseValue);
  color.rgb /= max(color.a, 0.0001);
  float3 hsv = rgb2hsv(color.rgb);
  hsv.y = mix(hsv.y, 0.0, opp * uSaturateOffset);
  color.rgb = hsv2rgb(hsv);
  color.rgb += opp * uLightOffset;
  color.a = clamp(color.a, 0.0, 1.0);
  color += (10.0 / 255.0) * gradientNoise(fragCoord) - (5.0 / 255.0);
  return vec4(color.rgb * color.a, color.a);
}
"""
/**
 * Shared gap used both in the header's top padding and in the spacer height.
 */
private val HERO_EXTRA_TOP = 40.dp

/**
 * Paints the animated wash. Each frame, four anchor points drift on sine and cosine paths and
 * their colors interpolate between keyframe groups. The result goes to the OS3_FRAG runtime shader
 * or, when that cannot be built, to four stacked radial gradients. The shader flips pixels into
 * unit space vertically and blends the four point colors with a smoothstep falloff of radius
 * uRadius. A moving value-noise field then lowers saturation and raises lightness, and a ±5/255
 * dither is added before the premultiplied output.
 */
@Composable
private fun MiuixWashBackground(time: () -> Float, night: Boolean, modifier: Modifier = Modifier) {
    // Night uses the dark keyframes, slower segments (8 s vs 5 s), wider drift (0.4 vs 0.2), a
    // saturation drop of 0.17 instead of 0.2 and no lightening.
    val keyframes = if (night) DARK_GROUPS else LIGHT_GROUPS
    val transition = if (night) 8f else 5f
    val anim = if (night) 0.4f else 0.2f
    val satOff = if (night) 0.17f else 0.2f
    val lightOff = if (night) 0.0f else 0.1f
    
    // One Paint is kept across frames; only its shader field is set before drawing.
    val paint = remember { Paint() }
    // Rebuilt when the theme flips; runCatching turns any failure to create the shader into null,
    // which selects the gradient fallback.
    val shader = remember(night) { runCatching { RuntimeShader(OS3_FRAG) }.getOrNull() }

    androidx.compose.foundation.Canvas(modifier) {
        // Reading time inside the draw block means only this Canvas redraws each frame.
        val t = time()
        // Position in the four-segment loop: by day, t = 13 s gives n = 2.6, segment 2 and
        // fraction 0.6. A full loop lasts 20 s by day and 32 s at night.
        val n = t / transition % 4f; val i = n.toInt(); val f = n - i
        // cycle maps segments 0, 1, 2 and 3 to the second, first, second and third keyframe groups
        // and wraps negative indices. In the example above, segment 2 blends from the second group
        // toward the third, 60% of the way.
        val allCurr = cycle(keyframes, i); val allNext = cycle(keyframes, i + 1)
        // Scratch arrays: two floats per point for position and four per point for color.
        val uvArr = FloatArray(8)
        val colArr = FloatArray(16)

        for (i_pt in 0 until 4) {
            val ux = POINTS[i_pt * 2]; val uy = POINTS[i_pt * 2 + 1]
            // The y offset uses the already shifted x, so the two axes are coupled; by day, point
            // 0 at t = 0 gets x = 0.8 + sin(0.2)·0.2 ≈ 0.84.
            val ox = ux + sin(t + uy) * anim
            val oy = uy + cos(t + ox) * anim
            uvArr[i_pt * 2] = ox; uvArr[i_pt * 2 + 1] = oy

            for (c in 0 until 4) {
                // Linear interpolation of each of the four channels between the current and the
                // next group by fraction f.
                colArr[i_pt * 4 + c] = allCurr[i_pt * 4 + c] + (allNext[i_pt * 4 + c] - allCurr[i_pt * 4 + c]) * f
            }
        }

        if (shader != null) {
            // Uniform names must match the declarations in OS3_FRAG; the resolution lets the
            // shader turn pixel coordinates into 0..1 space.
            shader.setFloatUniform("uResolution", size.width, size.height)
            shader.setFloatUniform("uAnimTime", t)
            // A radius of 1.0 in unit space lets each point's color reach across the whole surface
            // with smoothstep falloff; a noise scale of 1.5 sets the size of the noise pattern.
            shader.setFloatUniform("uRadius", 1.0f)
            shader.setFloatUniform("uNoiseScale", 1.5f)
            shader.setFloatUniform("uSaturateOffset", satOff)
            shader.setFloatUniform("uLightOffset", lightOff)

            for (i_pt in 0 until 4) {
                // Names are built as uP0..uP3 and uC0..uC3 from the loop index, matching the
                // shader's four uniform pairs.
                shader.setFloatUniform("uP$i_pt", uvArr[i_pt * 2], uvArr[i_pt * 2 + 1])
                shader.setFloatUniform("uC$i_pt", colArr[i_pt * 4], colArr[i_pt * 4 + 1], colArr[i_pt * 4 + 2], colArr[i_pt * 4 + 3])
            }
            paint.shader = shader
            // Drawn through the platform canvas because the shader is set on an
            // android.graphics.Paint.
            drawContext.canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, paint)
        } else {
            // 预案 Fallback
            val maxRadius = max(size.width, size.height)
            for (i_pt in 0 until 4) {
                // Built from the four interpolated channels, with the fourth as alpha.
                val center = Color(colArr[i_pt * 4], colArr[i_pt * 4 + 1], colArr[i_pt * 4 + 2], colArr[i_pt * 4 + 3])
                // Each point's gradient covers the whole canvas, and later points draw over
                // earlier ones.
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(center, center.copy(alpha = 0f)),
                        center = Offset(uvArr[i_pt * 2] * size.width, uvArr[i_pt * 2 + 1] * size.height),
                        radius = maxRadius
                    )
                )
            }
        }
    }
}

private fun washTintAt(uvX: Float, uvY: Float, time: Float, night: Boolean): Color {
    val keyframes = if (night) DARK_GROUPS else LIGHT_GROUPS
    val transition = if (night) 8f else 5f
    val anim = if (night) 0.4f else 0.2f
    val n = time / transition % 4f; val i = n.toInt(); val f = n - i
    val allCurr = cycle(keyframes, i); val allNext = cycle(keyframes, i + 1)
    var wSum = 0f; var rSum = 0f; var gSum = 0f; var bSum = 0f
    for (ptIdx in 0 until 4) {
        val px = POINTS[ptIdx * 2] + sin(time + POINTS[ptIdx * 2 + 1]) * anim
        val py = POINTS[ptIdx * 2 + 1] + cos(time + POINTS[ptIdx * 2] + sin(time + POINTS[ptIdx * 2 + 1]) * anim) * anim
        val t1 = 1f - sqrt((uvX - px) * (uvX - px) + (uvY - py) * (uvY - py))
        val t = t1.coerceIn(0f, 1f)
        val smooth = t * t * (3f - 2f * t)
        val radius = allCurr[ptIdx * 4 + 3] + (allNext[ptIdx * 4 + 3] - allCurr[ptIdx * 4 + 3]) * f
        rSum += ((allCurr[ptIdx * 4] + (allNext[ptIdx * 4] - allCurr[ptIdx * 4]) * f) * radius - rSum) * smooth
        gSum += ((allCurr[ptIdx * 4 + 1] + (allNext[ptIdx * 4 + 1] - allCurr[ptIdx * 4 + 1]) * f) * radius - gSum) * smooth
        bSum += ((allCurr[ptIdx * 4 + 2] + (allNext[ptIdx * 4 + 2] - allCurr[ptIdx * 4 + 2]) * f) * radius - bSum) * smooth
        wSum += (radius - wSum) * smooth
    }
    val invSum = 1f / maxOf(wSum, 0.0001f)
    return Color(
        (rSum * invSum).coerceIn(0f, 1f), (gSum * invSum).coerceIn(0f, 1f),
        (bSum * invSum).coerceIn(0f, 1f), 1f
    )
}

/**
 * Base anchor positions in unit space as x,y pairs, read as POINTS[i*2] and POINTS[i*2+1] for
 * point i.
 */
private val POINTS = floatArrayOf(0.8f, 0.2f, 0.8f, 0.9f, 0.2f, 0.9f, 0.2f, 0.2f)
/**
 * Three keyframe groups of 16 floats each: four per anchor point in point order, used as that
 * point's four color channels.
 */
private val LIGHT_GROUPS = listOf(
    floatArrayOf(1f, 0.9f, 0.94f, 1f, 1f, 0.84f, 0.89f, 1f, 0.97f, 0.73f, 0.82f, 1f, 0.64f, 0.65f, 0.98f, 1f),
    floatArrayOf(0.58f, 0.74f, 1f, 1f, 1f, 0.9f, 0.93f, 1f, 0.74f, 0.76f, 1f, 1f, 0.97f, 0.77f, 0.84f, 1f),
    floatArrayOf(0.98f, 0.86f, 0.9f, 1f, 0.6f, 0.73f, 0.98f, 1f, 0.92f, 0.93f, 1f, 1f, 0.56f, 0.69f, 1f, 1f),
)
/**
 * Dark-theme groups with the same layout of three groups of 16 floats.
 */
private val DARK_GROUPS = listOf(
    floatArrayOf(0.2f, 0.06f, 0.88f, 0.4f, 0.3f, 0.14f, 0.55f, 0.5f, 0.0f, 0.64f, 0.96f, 0.5f, 0.11f, 0.16f, 0.83f, 0.4f),
    floatArrayOf(0.07f, 0.15f, 0.79f, 0.5f, 0.62f, 0.21f, 0.67f, 0.5f, 0.06f, 0.25f, 0.84f, 0.5f, 0.0f, 0.2f, 0.78f, 0.5f),
    floatArrayOf(0.58f, 0.3f, 0.74f, 0.4f, 0.27f, 0.18f, 0.6f, 0.5f, 0.66f, 0.26f, 0.62f, 0.5f, 0.12f, 0.16f, 0.7f, 0.6f),
)

// 四段循环依次取第 2、1、2、3 组关键帧
private fun cycle(keyframes: List<FloatArray>, i: Int): FloatArray = when ((i % 4 + 4) % 4) { 1 -> keyframes[0]; 3 -> keyframes[2]; else -> keyframes[1] }

@Composable
private fun AppIconImage(iconSize: Dp, modifier: Modifier = Modifier, tint: Color? = null) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val size = with(density) { iconSize.roundToPx() }
    val bmp = remember(size) {
        runCatching {
            val d = context.getDrawable(R.mipmap.ic_launcher) ?: return@runCatching null
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { b ->
                d.setBounds(0, 0, size, size); d.draw(android.graphics.Canvas(b))
            }
        }.getOrNull()
    }
    if (bmp != null) Image(
        bitmap = bmp.asImageBitmap(),
        contentDescription = null,
        modifier = modifier.size(iconSize),
        colorFilter = tint?.let { ColorFilter.tint(it.copy(alpha = 0.6f), BlendMode.SrcAtop) },
    )
}

// 头部纹理模糊所用的混合色
private fun aboutBlendColors(dark: Boolean): List<BlendColorEntry> =
    if (dark) listOf(
        BlendColorEntry(Color(0xE6A1A1A1), BlurBlendMode.ColorDodge),
        BlendColorEntry(Color(0x4DE6E6E6), BlurBlendMode.LinearLight),
        BlendColorEntry(Color(0xFF1AF500), BlurBlendMode.Lab),
    ) else listOf(
        BlendColorEntry(Color(0xCC4A4A4A), BlurBlendMode.ColorBurn),
        BlendColorEntry(Color(0xFF4F4F4F), BlurBlendMode.LinearLight),
        BlendColorEntry(Color(0xFF1AF200), BlurBlendMode.Lab),
    )

@Composable
private fun HeroLogo(iconSize: Dp, modifier: Modifier = Modifier) {
    val c = hyperColors
    // Draws a rounded square in the primary color with a glyph cut out of it.
    androidx.compose.foundation.Canvas(modifier = modifier.size(iconSize)) {
        // The side is the canvas width; a zero-size canvas draws nothing.
        val s = size.width; if (s <= 0f) return@Canvas
        val path = android.graphics.Path()
        // The corner value passed to Squircle.rect is 27% of the side.
        Squircle.rect(path, s, s, s * 0.27f)
        // The glyph from Icons.glyph is inset 22% on each side with a size of 56% of the side,
        // then subtracted so it shows as a hole; at 88dp that is an offset of about 19.4dp and a
        // size of about 49.3dp.
        path.op(Icons.glyph(20, s * 0.22f, s * 0.22f, s - s * 0.22f * 2f), android.graphics.Path.Op.DIFFERENCE)
        drawPath(path.asComposePath(), c.primary)
    }
}

@Composable
private fun DeveloperAvatar(iconSize: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val c = hyperColors
    // Decoded once for the life of this composable, at half resolution through inSampleSize 2 and
    // without density scaling; a decode failure yields null.
    val bmp = remember {
        runCatching {
            BitmapFactory.decodeResource(context.resources, R.drawable.avatar, BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888; inScaled = false; inSampleSize = 2
            })
        }.getOrNull()
    }
    androidx.compose.foundation.Canvas(modifier = modifier.size(iconSize)) {
        // s is the radius of the largest centered circle; the 1dp inset keeps the clip inside the
        // outer ring.
        val s = minOf(size.width, size.height) / 2f; val inset = 1.dp.toPx()
        val path = androidx.compose.ui.graphics.Path().apply { addOval(Rect(center.x - s + inset, center.y - s + inset, center.x + s - inset, center.y + s - inset)) }
        clipPath(path) {
            // With no usable bitmap, a primary-tinted disk stands in, stronger at night (alpha
            // 0.24) than by day (0.12).
            if (bmp == null || bmp.isRecycled) drawCircle(c.primary.copy(alpha = if (c.night) 0.24f else 0.12f), s - inset)
            else {
                // Center-crop: the larger of the two scale ratios makes the image cover the
                // square. A 132 px canvas and a 200×100 bitmap give scale 1.32, a 264×132 image
                // and an x offset of −66.
                val fs = maxOf(size.width / bmp.width, size.height / bmp.height); val dw = bmp.width * fs; val dh = bmp.height * fs
                drawImage(bmp.asImageBitmap(), dstOffset = IntOffset(((size.width-dw)/2f).toInt(), ((size.height-dh)/2f).toInt()), dstSize = IntSize(dw.toInt(), dh.toInt()))
            }
        }
        // The ring is drawn last and outside the clip, at radius s - inset with a 2dp stroke, so
        // it edges the photo.
        drawCircle(Color.White.copy(alpha = 0.85f), s-inset, style = Stroke(2.dp.toPx()))
    }
}
/**
 * Shared by the spacer item and the scroll-progress lookup; both must use the same value.
 */
private const val LOGO_SPACER_KEY = "logoSpacer"
