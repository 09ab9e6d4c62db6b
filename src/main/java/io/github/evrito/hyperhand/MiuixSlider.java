/*
 * Horizontal slider drawn on a canvas: a rounded track, a primary-coloured fill from the left end
 * to the thumb, and a shadowed white thumb. clampToStep clamps every value to [min, max] and snaps
 * it to step, whether the value comes from code or from touch. A touch near the track starts a
 * drag: the thumb grows through a spring stepped by ticker, each x maps to a value in applyTouch,
 * and the listener hears of changes. Release shrinks the thumb back. setValue redraws without
 * notifying the listener.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

final class MiuixSlider extends View {
    interface OnValue { void onValue(float value); }

    private static final float TRACK_H_DP = 4f;
    private static final float THUMB_R_DP = 10f;
    /**
     * Thumb radius multiplier while dragging.
     */
    private static final float THUMB_SCALE = 1.127f;

    private final Theme.Colors pal;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final Ui.Spring thumbScale = new Ui.Spring(1f);
    private long lastFrameAt;
    private float value;
    private float min, max, step;
    private boolean dragging;
    private OnValue listener;

    MiuixSlider(Context context, Theme.Colors pal, float min, float max,
                float step, float value) {
        super(context);
        this.pal = pal;
        this.min = min;
        this.max = max;
        this.step = step <= 0 ? 1f : step;
        this.value = clampToStep(value);
        thumbScale.set(987f, 0.55f);
        setClickable(true);
    }

    void setOnValue(OnValue listener) { this.listener = listener; }

    void setValue(float value) {
        this.value = clampToStep(value);
        invalidate();
    }

    float value() { return value; }

    /**
     * Snaps to the nearest step counted from min. The final min(max) catches rounding past the
     * top. For example, with min 0, max 10 and step 4, a value of 10 rounds to 12 and is cut back
     * to 10.
     */
    private float clampToStep(float v) {
        float c = Math.max(min, Math.min(max, v));
        if (step > 0) {
            float n = Math.round((c - min) / step);
            c = min + n * step;
            c = Math.min(max, c);
        }
        return c;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Height is at least 28 dp and defaults to 28 dp when unconstrained.
        int h = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? Theme.dp(getContext(), 28) : MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), Math.max(h, Theme.dp(getContext(), 28)));
    }

    @Override protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        float width = Math.max(1f, right - left);
        float height = Math.max(1f, bottom - top);
        float trackH = Math.min(Theme.dpf(getContext(), TRACK_H_DP), height);
        float radius = trackH / 2f;
        float cy = top + height / 2f;

        float thumbR = Theme.dpf(getContext(), THUMB_R_DP) * thumbScale.value;
        // The thumb centre travels inside the width inset by one radius, so the thumb never leaves
        // the view. With max <= min the thumb rests at the left.
        float usable = Math.max(0f, width - thumbR * 2f);
        float frac = max <= min ? 0f : (value - min) / (max - min);
        float tx = left + thumbR + frac * usable;
        track.set(left, cy - radius, left + width, cy + radius);

        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setColor(pal.night ? 0x26FFFFFF : 0x0F000000);
        canvas.drawRoundRect(track, radius, radius, paint);

        // An extra translucent layer darkens the track while it is dragged.
        if (dragging) {
            paint.setColor(0x0B000000);
            canvas.drawRoundRect(track, radius, radius, paint);
        }

        paint.setColor(pal.primary);
        paint.setStrokeWidth(trackH);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(left + radius, cy, Math.max(left + radius, tx), cy, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // The shadow applies only to the thumb and is cleared afterwards, because the paint is
        // shared with the track draws on the next frame.
        paint.setShadowLayer(Theme.dpf(getContext(), 2), 0, Theme.dpf(getContext(), 1), 0x33000000);
        canvas.drawCircle(tx, cy, thumbR, paint);
        paint.setShadowLayer(0, 0, 0, 0);
    }

    private float trackCenterY() {
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        return top + Math.max(1f, bottom - top) / 2f;
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches outside the band around the track are not claimed, so the parent can
                // handle them.
                if (!hitTrack(ev.getX(), ev.getY())) return false;
                dragging = true;
                thumbScale.to(THUMB_SCALE);
                kick();
                // force makes the listener fire on touch-down even when the value does not change.
                applyTouch(ev.getX(), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                applyTouch(ev.getX(), false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                thumbScale.to(1f);
                kick();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private boolean hitTrack(float x, float y) {
        // A 14 dp margin past the padded ends and around the track centre.
        float touchPadding = Theme.dpf(getContext(), 14);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float cy = trackCenterY();
        return x >= left - touchPadding
                && x <= right + touchPadding
                && Math.abs(y - cy) <= touchPadding;
    }

    /**
     * Removing any pending ticker first keeps a single animation loop. A zero lastFrameAt gives
     * the first frame a 16 ms step.
     */
    private void kick() {
        lastFrameAt = 0;
        removeCallbacks(ticker);
        postOnAnimation(ticker);
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            // The step is capped at 50 ms so a long gap between frames cannot overshoot the
            // spring.
            float dt = lastFrameAt == 0 ? 0.016f : Math.min(0.050f, (now - lastFrameAt) / 1000f);
            lastFrameAt = now;
            if (!thumbScale.settled()) {
                thumbScale.step(dt);
                invalidate();
                postOnAnimation(this);
            } else {
                lastFrameAt = 0;
            }
        }
    };

    /**
     * Maps x to a fraction of the track inset by the unscaled thumb radius. For example, a 300 px
     * track with a 30 px radius leaves 240 px, so x = left + 150 gives fraction 0.5, the midpoint
     * of min and max.
     */
    private void applyTouch(float x, boolean force) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float width = Math.max(1f, right - left);
        float usable = Math.max(1f, width - 2f * Theme.dpf(getContext(), THUMB_R_DP));
        float frac = (x - left - Theme.dpf(getContext(), THUMB_R_DP)) / usable;
        frac = Math.max(0f, Math.min(1f, frac));
        float v = clampToStep(min + frac * (max - min));
        // Redraws and notifies only when the snapped value changes, unless forced.
        if (v != value || force) {
            value = v;
            invalidate();
            if (listener != null) listener.onValue(value);
        }
    }
}
