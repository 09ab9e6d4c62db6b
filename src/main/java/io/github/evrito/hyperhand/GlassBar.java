/*
 * Draws a three-tab bar whose background and moving selector pill are rendered as blurred,
 * refracted glass over a snapshot of another view. Four springs (pos, press, scaleX, scaleY) hold
 * the animated state. Touch handling and the select methods set their targets, the ticker steps
 * them once per animation frame, and onDraw reads their current values. onDraw refreshes the
 * snapshot in captureSample at most every 16 ms and then paints bar glass, inactive tabs and the
 * pill in that order. onSizeChanged must run before drawing or touch, because it sets barRect and
 * tabW; glass only appears once setBackdropSource has given a view to sample.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Translucent tab bar with a draggable liquid-glass selector. */
final class GlassBar extends View {
    /**
     * Fired only when a touch gesture ends on a different tab; select, setSelectedImmediate and
     * setPagePosition never call it.
     */
    interface OnTabSelected {
        void onSelected(int index);
    }

    /**
     * ICONS and LABELS are parallel arrays, and ICONS.length sets the tab count and every index
     * range in the class.
     */
    private static final int[] ICONS = {Icons.HOME, Icons.GEAR, Icons.INFO};
    private static final String[] LABELS = {"概览", "设置", "关于"};

    /**
     * Sizes are in dp and are converted through Theme.dpf where they are used.
     */
    private static final float ICON_DP = 22f;
    private static final float BAR_H = 64f;
    private static final float PILL_H = 56f;
    private static final float TAB_MAX_W = 76f;

    private static final float PAD = 4f;
    /**
     * Added above and below the bar in the measured height, giving 64 + 2 * 7 = 78 dp, which
     * equals the pressed pill height of 56 * 1.3928572 = 78 dp, so the enlarged pill just fits
     * inside the view.
     */
    private static final float OVERFLOW = 7f;

    /**
     * Light direction for edge highlights, close to unit length (0.45² + 0.89² ≈ 0.99).
     */
    private static final float LIGHT_X = -0.45f;
    private static final float LIGHT_Y = -0.89f;
    private static final float SAMPLE_SCALE = 0.5f;
    /**
     * Extra dp captured around the bar so refraction near its edges still has backdrop pixels to
     * pull from.
     */
    private static final float SAMPLE_PAD = 24f;
    // Scale the pill grows to while pressed.
    private static final float PRESSED_SCALE = 1.3928572f;

    private final Theme.Colors pal;
    private final int accent;
    private final int blend;

    private final RectF barRect = new RectF();
    private final RectF pillRect = new RectF();
    private final RectF shadowRect = new RectF();
    private final Rect sampleSrc = new Rect();
    private final RectF sampleDst = new RectF();
    private final Path clipPath = new Path();
    private final Path pillClip = new Path();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    /**
     * pos is measured in tab units (0 to ICONS.length - 1) and is fractional while moving; press
     * runs from 0 at rest to 1 while pressed.
     */
    private final Ui.Spring pos = new Ui.Spring(0f);
    private final Ui.Spring press = new Ui.Spring(0f);
    private final Ui.Spring scaleX = new Ui.Spring(1f);
    private final Ui.Spring scaleY = new Ui.Spring(1f);

    private View backdropSource;
    private Bitmap sample;
    /**
     * Position of the sample bitmap's top-left corner in this view's coordinates, before scaling.
     */
    private int sampleX;
    private int sampleY;
    private long lastSampleAt;

    private int selected;
    private OnTabSelected listener;
    private float barW;
    private float tabW;
    private float radius;
    private float downX;
    private float lastX;
    private boolean dragging;
    /**
     * Zero means no frame has been timed yet, so the next tick uses a fixed 16 ms step.
     */
    private long lastFrameAt;
    private final int touchSlop;

    GlassBar(Context context, Theme.Colors colors) {
        super(context);
        pal = colors;
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        accent = colors.night ? 0xFF0091FF : 0xFF0088FF;
        blend = colors.night ? 0x1FFFFFFF : 0x14FFFFFF;
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(Theme.dpf(context, 11));
        labelPaint.setTypeface(Theme.regular());
        pos.set(1000f, 1f);
        press.set(1000f, 1f);
        scaleX.set(250f, 0.6f);
        scaleY.set(250f, 0.7f);
        setClickable(true);
        setFocusable(true);
    }

    void setOnTabSelected(OnTabSelected value) { listener = value; }
    void setBackdropSource(View source) {
        backdropSource = source;
        // Dropping the bitmap makes the next onDraw capture from the new source.
        sample = null;
        invalidate();
    }

    /**
     * Unlike select(index, false), which snaps only pos, this also snaps press and both scales
     * back to rest.
     */
    void setSelectedImmediate(int value) {
        selected = clampIndex(value);
        pos.snap(selected);
        press.snap(0f);
        scaleX.snap(1f);
        scaleY.snap(1f);
        invalidate();
    }

    /** Selects a tab, animating the pill toward it when requested. */
    void select(int index, boolean animated) {
        selected = clampIndex(index);
        if (!animated) { pos.snap(selected); invalidate(); return; }
        pos.to(selected);
        kick();
    }

    /** Moves the pill to a fractional page position without animation. */
    void setPagePosition(float page) {
        // The pill may sit between tabs, while selected takes the nearest whole tab; page 1.6
        // gives pos 1.6 and selected 2.
        pos.snap(clamp(page, 0f, ICONS.length - 1f));
        selected = clampIndex(Math.round(page));
        invalidate();
    }

    private void kick() {
        // removeCallbacks keeps a single ticker queued, so springs are never stepped twice in one
        // frame.
        lastFrameAt = 0;
        removeCallbacks(ticker);
        postOnAnimation(ticker);
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            // The time step is capped at 50 ms so a stall cannot make the springs jump; a 120 ms
            // gap steps by 0.05 s.
            float dt = lastFrameAt == 0
                    ? 0.016f
                    : Math.min(0.05f, (now - lastFrameAt) / 1000f);
            lastFrameAt = now;
            boolean running = false;
            if (!pos.settled()) { pos.step(dt); running = true; }
            if (!press.settled()) { press.step(dt); running = true; }
            if (!scaleX.settled()) { scaleX.step(dt); running = true; }
            if (!scaleY.settled()) { scaleY.step(dt); running = true; }
            // Invalidating on the final tick as well makes sure the settled state gets drawn.
            invalidate();
            if (running) postOnAnimation(this);
            else lastFrameAt = 0;
        }
    };

    private static int clampIndex(int index) {
        if (index < 0) return 0;
        return index >= ICONS.length ? ICONS.length - 1 : index;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = MeasureSpec.getSize(widthMeasureSpec);
        // The bar is capped at 3 * 76 + 2 * 4 = 236 dp, while the view itself takes the full
        // offered width and centers the bar.
        barW = Math.min(width, Theme.dpf(getContext(), TAB_MAX_W * ICONS.length + PAD * 2f));
        setMeasuredDimension(Math.round(width), Math.round(Theme.dpf(getContext(), BAR_H + OVERFLOW * 2f)));
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float topOffset = Theme.dpf(getContext(), OVERFLOW);
        barW = Math.min(w, Theme.dpf(getContext(), TAB_MAX_W * ICONS.length + PAD * 2f));
        // Padding is removed on both sides, so a 236 dp bar gives 76 dp per tab.
        tabW = (barW - Theme.dpf(getContext(), PAD * 2f)) / ICONS.length;
        float left = (w - barW) / 2f;
        barRect.set(left, topOffset, left + barW, topOffset + Theme.dpf(getContext(), BAR_H));
        radius = barRect.height() / 2f;
        clipPath.reset();
        Squircle.rect(clipPath, barRect, radius);
        shadowRect.set(barRect);
        // The sample is sized from barRect, so it is rebuilt for the new geometry.
        sample = null;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down keeps the rest of the gesture coming here; the pill grows
                // toward PRESSED_SCALE at once.
                downX = lastX = event.getX();
                dragging = false;
                press.to(1f);
                scaleX.to(PRESSED_SCALE);
                scaleY.to(PRESSED_SCALE);
                kick();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                float delta = x - lastX;
                lastX = x;
                // Movement before the slop is crossed is not added to the pill, and from then on
                // each move adds only its own delta.
                if (!dragging && Math.abs(x - downX) > touchSlop) dragging = true;
                if (dragging) {
                    // Deltas are converted from pixels to tab units and added to the target rather
                    // than the current value, so quick moves accumulate; 38 px with a 76 px tab
                    // moves the target by half a tab.
                    pos.to(clamp(pos.target + delta / tabW, 0f, ICONS.length - 1f));
                    kick();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                boolean cancelled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                // A finished drag picks the tab nearest the pill's current position, and a
                // cancelled touch keeps the current tab. A tap without a drag picks the tab under
                // the finger.
                int result = dragging && !cancelled
                        ? clampIndex(Math.round(pos.value))
                        : dragging || cancelled ? selected : indexAt(event.getX());
                dragging = false;
                press.to(0f);
                scaleX.to(1f);
                scaleY.to(1f);
                // The pill is always sent back to a whole index, even when the tab does not
                // change.
                pos.to(result);
                if (result != selected) {
                    selected = result;
                    // Haptic feedback and the listener both fire only when the index actually
                    // changes.
                    Haptics.get(getContext()).flip();
                    if (listener != null) listener.onSelected(result);
                }
                kick();
                return true;
            }
            default: return super.onTouchEvent(event);
        }
    }

    /**
     * onTouchEvent here never calls this; the override returns true for callers such as
     * accessibility actions.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    private int indexAt(float x) {
        // Before layout barW is zero and any tap maps to tab 0.
        if (barW <= 0f) return 0;
        float offset = x - barRect.left - Theme.dpf(getContext(), PAD);
        // With density 1, a left edge of 20, padding of 4 and x = 100, offset = 76 and floor(76 /
        // 76) = tab 1; taps left of the padding floor to -1 and clamp to 0.
        return clampIndex((int) Math.floor(offset / tabW));
    }

    @Override protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The backdrop is captured only when the bar redraws, and at most once per 16 ms unless no
        // sample exists yet.
        if (now - lastSampleAt >= 16L || sample == null) {
            captureSample();
            lastSampleAt = now;
        }

        // The shadow is drawn outside the squircle clip, and gloss and highlight are drawn inside
        // it; tabs come next and the pill last so it covers the inactive labels.
        LiquidGlass.drawShadow(canvas, shadowRect, radius, Theme.dpf(getContext(), 10), Color.BLACK,
                pal.night ? 0.24f : 0.12f);
        canvas.save();
        canvas.clipPath(clipPath);
        float minSide = Math.min(barRect.width(), barRect.height());
        float slope = Math.max(1f, Theme.dpf(getContext(), 20));
        // The refraction offset scales with the bar's shorter side; for a 64 dp bar it is -64 *
        // 0.16 * 2 = -20.48 dp.
        drawGlassAt(canvas, barRect, radius, Theme.dpf(getContext(), 9), slope, -minSide * 0.16f * 2f, 0.18f, blend);
        LiquidGlass.drawTopGloss(canvas, barRect, 0.42f, Color.WHITE, pal.night ? 0.08f : 0.20f);
        LiquidGlass.drawEdgeHighlight(canvas, barRect, radius, LIGHT_X, LIGHT_Y,
                Math.max(1f, Theme.dpf(getContext(), 12)), 0.85f, 0.55f, 0.30f, 0.30f);
        canvas.restore();
        drawTabs(canvas);
        drawPill(canvas);
    }

    private void drawPill(Canvas canvas) {
        if (tabW <= 0f) return;
        float compression = clamp(press.value, 0f, 1.2f);
        float baseH = Theme.dpf(getContext(), PILL_H);
        float baseWidth = tabW;
        // The pill's left edge follows pos, so pos 1.5 places it halfway between tabs 1 and 2.
        float left = barRect.left + Theme.dpf(getContext(), PAD) + pos.value * tabW;
        float top = barRect.top + (barRect.height() - baseH) / 2f;
        pillRect.set(left, top, left + baseWidth, top + baseH);

        float centerX = pillRect.centerX();
        float centerY = pillRect.centerY();
        // Motion widens and flattens the pill; a velocity of 2 gives speed 0.2, squashX 0.85
        // (width × 1.18) and squashY 0.95.
        float speed = pos.velocity / 10f;
        float squashX = 1f - clamp(speed * 0.75f, -0.20f, 0.20f);
        float squashY = 1f - clamp(speed * 0.25f, -0.20f, 0.20f);
        float width = (pillRect.width() / 2f) * (scaleX.value / squashX);
        float height = (pillRect.height() / 2f) * (scaleY.value * squashY);
        RectF shape = new RectF(centerX - width, centerY - height, centerX + width, centerY + height);
        float shapeRadius = Math.min(width, height);

        pillClip.reset();
        Squircle.rect(pillClip, shape, shapeRadius);
        canvas.save();
        canvas.clipPath(pillClip);
        float minSide = Math.min(shape.width(), shape.height());
        float slope = shape.height() * (0.30f + compression * 0.16f);
        float blur = Theme.dpf(getContext(), 3);
        float dispersion = 0.30f + compression * 0.30f;
        float refractionAmount = -minSide * (0.20f + compression * 0.10f) * 2f;
        drawGlassAt(canvas, shape, shapeRadius, blur, slope, refractionAmount, dispersion,
                pal.night ? 0x14FFFFFF : 0x10FFFFFF);
        canvas.restore();
        // Speed and press both brighten the edge highlight, and velocity shifts the light's x
        // direction by up to ±0.4.
        float speedAmount = clamp(Math.abs(speed) * 2f, 0f, 1f);
        LiquidGlass.drawEdgeHighlight(canvas, shape, shapeRadius,
                LIGHT_X + clamp(pos.velocity * 0.015f, -0.4f, 0.4f), LIGHT_Y,
                Math.max(1f, Theme.dpf(getContext(), 10)),
                0.45f + compression * 0.30f + speedAmount * 0.30f, 0.30f,
                0.25f + compression * 0.40f + speedAmount * 0.45f,
                0.30f + compression * 0.45f);

        // The tab nearest the pill is redrawn in the accent color on top of it, fading with
        // distance; at pos 1.3 tab 1 has alpha 0.7. Its icon grows by up to 16% while pressed.
        int selected = clampIndex(Math.round(pos.value));
        float activeAlpha = 1f - Math.min(1f, Math.abs(pos.value - selected));
        if (activeAlpha > 0.02f) drawTab(canvas, selected, pillRect.centerX(),
                1f + clamp(compression, 0f, 1f) * 0.16f,
                Theme.alpha(accent, activeAlpha));
    }

    private void drawTabs(Canvas canvas) {
        for (int index = 0; index < ICONS.length; index++) {
            float activeAlpha = 1f - Math.min(1f, Math.abs(pos.value - index));
            // Gray tabs fade twice as fast as the accent copy appears; at distance 0.75
            // activeAlpha is 0.25 and inactiveAlpha 0.5, and at distance 0.5 or less the gray tab
            // is skipped.
            float inactiveAlpha = clamp(1f - activeAlpha * 2f, 0f, 1f);
            if (inactiveAlpha <= 0.01f) continue;
            float x = barRect.left + Theme.dpf(getContext(), PAD) + (index + 0.5f) * tabW;
            drawTab(canvas, index, x, 1f, Theme.alpha(pal.title, inactiveAlpha * 0.85f));
        }
    }

    private void drawTab(Canvas canvas, int index, float x, float scale, int color) {
        labelPaint.setColor(color);
        float icon = Theme.dpf(getContext(), ICON_DP) * scale;
        float labelHeight = labelPaint.getTextSize();
        float spacing = Theme.dpf(getContext(), 1);
        // Icon, a 1 dp gap and the label are centered as one block, and the label baseline sits
        // below the gap by the font ascent.
        float contentTop = barRect.centerY() - (icon + spacing + labelHeight) / 2f;
        Icons.draw(canvas, ICONS[index], x - icon / 2f, contentTop, icon, color, 0f);
        canvas.drawText(LABELS[index], x,
                contentTop + icon + spacing - labelPaint.ascent(), labelPaint);
    }

    private void drawGlassAt(Canvas canvas, RectF rect, float radius, float blur,
                             float bezel, float refractionAmount, float dispersion, int tint) {
        // When there is no source or the last capture failed, the glass layers are left out and
        // only gloss, highlight and tabs remain.
        if (sample == null || sample.isRecycled()) return;
        LiquidGlass.drawGlass(canvas, sample, sampleX, sampleY, SAMPLE_SCALE,
                rect, radius, bezel, refractionAmount, dispersion, tint, false);
    }

    private void captureSample() {
        if (backdropSource == null) return;
        try {
            int pad = Math.round(Theme.dpf(getContext(), SAMPLE_PAD));
            int[] location = new int[2];
            getLocationInWindow(location);
            int[] sourceLocation = new int[2];
            backdropSource.getLocationInWindow(sourceLocation);
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            // The wanted region is the padded bar in window coordinates; it is then shifted to
            // stay inside the display size and cut to at most the display's dimensions.
            int desiredX = Math.round(barRect.left) + location[0] - pad;
            int desiredY = Math.round(barRect.top) + location[1] - pad;
            int desiredW = Math.round(barRect.width()) + pad * 2;
            int desiredH = Math.round(barRect.height()) + pad * 2;
            int sourceX = Math.max(0, Math.min(desiredX, Math.max(0, screenW - desiredW)));
            int sourceY = Math.max(0, Math.min(desiredY, Math.max(0, screenH - desiredH)));
            int sourceW = Math.min(desiredW, screenW);
            int sourceH = Math.min(desiredH, screenH);
            // At half scale the bitmap keeps at least 2 px per side.
            int targetW = Math.max(2, Math.round(sourceW * SAMPLE_SCALE));
            int targetH = Math.max(2, Math.round(sourceH * SAMPLE_SCALE));
            // The bitmap is reused while its size stays the same.
            if (sample == null || sample.getWidth() != targetW || sample.getHeight() != targetH) {
                if (sample != null) sample.recycle();
                sample = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
            }
            // Clearing first leaves transparent any area the source does not paint.
            sample.eraseColor(0);
            Canvas sampleCanvas = new Canvas(sample);
            sampleCanvas.scale(SAMPLE_SCALE, SAMPLE_SCALE);
            // Translating by source minus region makes the region's window corner land at the
            // bitmap origin, and the clip limits drawing to that region.
            sampleCanvas.translate(sourceLocation[0] - sourceX, sourceLocation[1] - sourceY);
            sampleCanvas.clipRect(sourceX - sourceLocation[0], sourceY - sourceLocation[1],
                    sourceX - sourceLocation[0] + sourceW, sourceY - sourceLocation[1] + sourceH);
            backdropSource.draw(sampleCanvas);
            // Converting the region corner to this view's coordinates lets drawGlass line the
            // bitmap up with the bar.
            sampleX = sourceX - location[0];
            sampleY = sourceY - location[1];
            LiquidGlass.blur(sample, Math.max(1, Math.round(Theme.dpf(getContext(), 9) * SAMPLE_SCALE)));
        } catch (Throwable ignored) {
            sample = null;
        }
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

}
