package io.github.evrito.hyperhand;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Design tokens: shared sizes, one type ladder, one color source.
 */
final class Theme {

    private Theme() {
    }

    /**
     * Demo switch for the backdrop. When on, the page draws a multi-color gradient
     * wallpaper and every card switches to a translucent fill so the wallpaper shows
     * through. Turn it off and the UI returns to the plain solid cards of {@link Colors}.
     */
    static boolean demoBg;

    /** True when the phone is in dark mode. */
    static boolean isNight(Context ctx) {
        // The mask strips the other uiMode bits, so the comparison sees only the night setting and
        // not the device type.
        int mode = ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Color roles, picked by the dark flag.
     */
    static final class Colors {
        boolean night;
        int bg, card, cardGlass, cardHigh, title, summary, section, divider, outline, chevron;
        int primary, onPrimary, primarySoft, onPrimarySoft;
        int fill, onFill;
        int secondary;
        int successBg, onSuccess, success;
        int warnBg, onWarn;
        int glassTint, glassPill, glassBorder, glassShadow;
        int barBg, barLine;
    }

    /** Builds the palette for the current night mode. */
    static Colors colors(Context ctx) {
        Colors c = new Colors();
        c.night = isNight(ctx);
        if (c.night) {
            // Pure-black dark mode: #000000 page, #242424 cards
            c.bg = 0xFF000000;
            c.card = 0xFF242424;
            c.cardHigh = 0xFF2D2D2D;
            c.title = 0xFFF2F2F2;
            c.summary = 0x80FFFFFF;
            c.section = 0xFF787E96;
            c.divider = 0xFF393939;
            c.outline = 0xFF404040;
            c.chevron = 0x66FFFFFF;
            c.primary = 0xFF277AF7;
            c.onPrimary = 0xFFFFFFFF;
            c.primarySoft = 0xFF2B3B54;
            c.onPrimarySoft = 0xFF4788FF;
            c.fill = 0xFF434343;
            c.onFill = 0xFFD9D9D9;
            c.secondary = 0xFF505050;
            c.successBg = 0xFF16301F;
            c.onSuccess = 0xFFB8E8C5;
            c.success = 0xFF5BD07E;
            c.warnBg = 0xFF2B3B54;
            c.onWarn = 0xFF7FB4FF;
            c.glassTint = 0x3DFFFFFF;
            c.glassPill = 0x1FFFFFFF;
            c.glassBorder = 0x33FFFFFF;
            c.glassShadow = 0x66000000;
            c.barBg = 0xE6000000;
            c.barLine = 0x1FFFFFFF;
        } else {
            // Light mode: #F7F7F7 page, white cards
            c.bg = 0xFFF7F7F7;
            c.card = 0xFFFFFFFF;
            c.cardHigh = 0xFFF0F0F0;
            c.title = 0xFF000000;
            c.summary = 0x99000000;
            c.section = 0xFF8C93B0;
            c.divider = 0xFFE0E0E0;
            c.outline = 0xFFD9D9D9;
            c.chevron = 0x66000000;
            c.primary = 0xFF3482FF;
            c.onPrimary = 0xFFFFFFFF;
            c.primarySoft = 0xFFEAF2FF;
            c.onPrimarySoft = 0xFF3482FF;
            c.fill = 0xFFF0F0F0;
            c.onFill = 0xFF303030;
            c.secondary = 0xFFE6E6E6;
            c.successBg = 0xFFDFFAE4;
            c.onSuccess = 0xFF1E7B41;
            c.success = 0xFF36D167;
            c.warnBg = 0xFFEAF2FF;
            c.onWarn = 0xFF2C6FD8;
            c.glassTint = 0x6BFFFFFF;
            c.glassPill = 0x8CFFFFFF;
            c.glassBorder = 0x8CFFFFFF;
            c.glassShadow = 0x1A000000;
            c.barBg = 0xF2F7F7F7;
            c.barLine = 0x14000000;
        }
        // Glass cards: the same translucent fill the backdrop demo gives every card.
        c.cardGlass = c.night ? 0x99101014 : 0xB8FFFFFF;
        // Runs after the night/light palette, so it overrides only bg, card and barBg; every other
        // role keeps its mode value.
        if (demoBg) {
            // Backdrop demo: transparent page and bar, translucent cards, so the
            // wallpaper shows through.
            c.bg = 0x00000000;
            c.card = c.night ? 0x99101014 : 0xB8FFFFFF;
            c.barBg = 0x00000000;
        }
        return c;
    }

    /**
     * dp to px.
     */
    static int dp(Context ctx, float v) {
        // Rounds to the nearest pixel, e.g. 12dp at density 2.625 is 31.5, which becomes 32px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Unrounded variant for drawing coordinates and text sizes, where fractional pixels are kept.
     */
    static float dpf(Context ctx, float v) {
        return v * ctx.getResources().getDisplayMetrics().density;
    }

    /** Current screen width in px, so layouts can size themselves as a fraction of it. */
    static int screenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Cap the content column's width: 560dp on a 600dp+ screen, otherwise unlimited
     * so a phone uses the full width.
     */
    static int contentMaxWidth(Context ctx) {
        // 1080px at density 2.625 is about 411dp, so no cap; 1600px at density 2.0 is 800dp,
        // capped to 560dp (1120px).
        float widthDp = screenWidth(ctx) / ctx.getResources().getDisplayMetrics().density;
        return widthDp >= 600f ? dp(ctx, 560f) : Integer.MAX_VALUE;
    }

    // ----- Type ladder (sp) -----

    static final float T_CAP = 13f;
    static final float T_TAB = 11f;
    static final float T_BODY = 16f;
    static final float T_ROW = 17f;
    static final float T_SUM = 14f;
    static final float T_SECTION = 14f;
    static final float T_TITLE = 24f;
    static final float T_DISPLAY = 32f;
    static final float T_HERO = 20f;
    static final float T_STAT = 24f;

    // Layout sizes (dp).
    static final int PAGE = 12;
    static final int CARD_GAP = 12;
    static final int ROW_PAD_H = 16;
    static final int ROW_MIN_H = 56;
    static final int BAR_H = 52;
    static final int TITLE_PAD = 26;
    static final int CARD_RADIUS = 16;
    static final int HEADER_BLOCK = 76;

    private static final Typeface BASE = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface SEMI = Typeface.create(BASE, 600, false);
    private static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * Static fields initialize in declaration order, and buildWordmark may return BOLD, so BOLD
     * must stay declared above this line or the fallback would be null.
     */
    private static final Typeface EXTRA_BOLD = buildWordmark();

    /**
     * Keeps the created face only when it reports a weight of at least 750; otherwise it falls
     * back to bold.
     */
    private static Typeface buildWordmark() {
        Typeface t = Typeface.create(BASE, 800, false);
        return t.getWeight() >= 750 ? t : BOLD;
    }

    /** Regular weight. */
    static Typeface regular() {
        return BASE;
    }

    /** Medium weight. */
    static Typeface medium() {
        return MEDIUM;
    }

    /** Semibold (600). */
    static Typeface semibold() {
        return SEMI;
    }

    /** Bold. */
    static Typeface bold() {
        return BOLD;
    }

    /** Extra-bold (800), falling back to bold where that weight isn't available. */
    static Typeface wordmark() {
        return EXTRA_BOLD;
    }

    /**
     * Scales the color's existing alpha instead of replacing it, and a is clamped to 0..1, so it
     * can only lower alpha. Example: 0x80FFFFFF with 0.5 gives 64, so 0x40FFFFFF.
     */
    static int alpha(int color, float a) {
        int base = Color.alpha(color);
        int alpha = Math.round(base * clamp01(a));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    static Squircle.Background round(int color, float radiusPx) {
        return new Squircle.Background(color, radiusPx);
    }

    static Squircle.Background roundStroke(int fill, float radius, int stroke, int strokeWidth) {
        return new Squircle.Background(fill, radius).stroke(stroke, strokeWidth);
    }

    /**
     * Page backgrounds. The solid page color by default; when the backdrop demo is
     * on, a top-to-bottom multi-color gradient so the cards have something to show
     * through.
     */
    static Drawable pageBackground(Colors c) {
        // Demo off: a plain page-colored drawable with radius 0.
        if (!demoBg) return round(c.bg, 0f);
        int[] base = c.night
                ? new int[]{0xFF12203F, 0xFF3A1350, 0xFF571332, 0xFF0E2C42, 0xFF13203F}
                : new int[]{0xFFA8C8FF, 0xFFC9A8F0, 0xFFF3B6D2, 0xFFFFC9A8, 0xFF8FE3E8};
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, base);
    }

    /**
     * A soft, multi-layer drop shadow for cards/tiles: several expanded Squircle paths
     * at falloff alphas, so the edge is squircle-consistent and gradual (flat fill on
     * top hides the center). Call from onDraw before fill/stroke.
     */
    static void softShadow(Canvas canvas, RectF b, float radius, float spread, int color) {
        // Layers are drawn outer to inner and overlap, so the alpha adds up toward the card edge.
        // With 6 layers the outermost gets a = 0, so only five are visible. The innermost gets 0.9
        // × 5/6 / 6 = 0.125, times 2.2 = 0.275; a 0x66 shadow color gives it alpha 28.
        final int layers = 6;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = layers; i >= 1; i--) {
            float t = i / (float) layers;          // outer -> inner
            float grow = spread * t;
            float a = 0.9f * (1f - t) / layers;    // heaviest near the edge, fading outward
            p.setColor(alpha(color, a * 2.2f));
            // Every layer moves down by 0.35 × spread, and the radius grows with the rect so the
            // outlines stay concentric.
            RectF r = new RectF(b.left - grow, b.top - grow + spread * 0.35f, b.right + grow, b.bottom + grow + spread * 0.35f); // slight downward offset
            Path path = new Path();
            Squircle.rect(path, r, radius + grow);
            canvas.drawPath(path, p);
        }
    }

    /**
     * Linear per-channel mix with t clamped to 0..1, truncated toward zero. Black to white at 0.5
     * gives 127 per channel, not 128.
     */
    static int blend(int a, int b, float t) {
        float k = clamp01(t);
        int aA = Color.alpha(a), aR = Color.red(a), aG = Color.green(a), aB = Color.blue(a);
        int bA = Color.alpha(b), bR = Color.red(b), bG = Color.green(b), bB = Color.blue(b);
        int al = (int) (aA + (bA - aA) * k);
        int rr = (int) (aR + (bR - aR) * k);
        int gg = (int) (aG + (bG - aG) * k);
        int bb = (int) (aB + (bB - aB) * k);
        return Color.argb(al, rr, gg, bb);
    }

    static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
