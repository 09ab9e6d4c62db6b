/*
 * Vertical scroll container that shows over-scroll by translating its first child past the content
 * edge along a saturating curve, then springs it back, in place of the platform edge effect. Touch
 * moves collect an unresisted drag distance in rawDistance. defaultParabolaScrollEasing maps that
 * distance to the visible offset, and apply writes the offset to the child's translation and to
 * the listener. On release, the rebound runnable drives the offset to zero on frames posted with
 * postOnAnimation. A fling that reaches an edge, detected in fling or computeScroll, passes its
 * speed to impulseTick, which pushes the offset out briefly before the same rebound runs.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

class MiuixScrollView extends ScrollView {
    /**
     * Multiplies the leftover impulse velocity to give the rebound spring its starting velocity.
     */
    private static final float FLING_VELOCITY_SCALE = 12f;
    private static final float SPRING_STIFF = 190f;
    private static final float SPRING_DAMP_RATIO = 0.90f;
    /**
     * As the drag grows, the visible offset approaches this fraction of the view height.
     */
    private static final float MAX_OVERSCROLL_RATIO = 0.20f;
    /**
     * Clamp on the spring's starting velocity in startRebound, in either direction.
     */
    private static final float MAX_VELOCITY = 2600f;

    interface OnOverScroll { void onOverScroll(float offset); }

    private final Ui.Spring spring = new Ui.Spring(0f);
    /**
     * Unresisted over-scroll drag in pixels. It is positive when the content is pulled down at the
     * top and negative when pulled up at the bottom, which is the same sign as the offset.
     */
    private float rawDistance;
    private float offset;
    private float lastY;
    private float fingerVelocity;
    private long lastMoveAt, lastFrameAt;
    private boolean flinging;
    private float impulseV;
    private int impulseFrames, reboundFrames;
    private int flingVelocityY;
    private int flingIdleFrames;
    private int lastFlingDelta;
    private OnOverScroll listener;

    MiuixScrollView(Context context) {
        super(context);
        spring.set(SPRING_STIFF, SPRING_DAMP_RATIO);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
        setClipChildren(false);
    }

    void setOnOverScroll(OnOverScroll listener) { this.listener = listener; }
    float overScrollOffset() { return offset; }

    /**
     * Computes t = a/(0.35e + a), which lies in [0,1), then e*0.2*t*(2-t). The result keeps rising
     * but never reaches 20% of the extent. For example, height 1000 and distance 350 give t = 0.5
     * and an offset of 150, while a distance of 1000 gives only about 187.
     */
    static float defaultParabolaScrollEasing(float distance, float hostExtent) {
        float amount = Math.abs(distance);
        float extent = Math.max(1f, hostExtent);
        float t = amount / (extent * 0.35f + amount);
        float x = extent * MAX_OVERSCROLL_RATIO * t * (2f - t);
        return distance < 0 ? -x : x;
    }

    /**
     * Bisects over [0, 3 × height] for 24 rounds to find the raw distance whose eased value
     * matches the offset. ACTION_DOWN uses it so a drag that catches a moving stretch continues
     * from where the stretch is.
     */
    private float inverseEasing(float offset) {
        float target = Math.abs(offset);
        float lo = 0f, hi = Math.max(1f, getHeight()) * 3f;
        for (int i = 0; i < 24; i++) {
            float mid = (lo + hi) * 0.5f;
            if (defaultParabolaScrollEasing(mid, getHeight()) < target) lo = mid;
            else hi = mid;
        }
        return Math.copySign(lo, offset);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Stops any running rebound or impulse. If a stretch is still visible, it is adopted
            // as the starting point for this gesture.
            case MotionEvent.ACTION_DOWN: {
                removeCallbacks(rebound);
                removeCallbacks(impulseTick);
                impulseV = 0f; flinging = false; flingIdleFrames = 0;
                lastY = ev.getY(); lastMoveAt = SystemClock.uptimeMillis(); fingerVelocity = 0f; lastFlingDelta = 0;
                if (Math.abs(offset) > 0.5f) {
                    rawDistance = inverseEasing(offset);
                    spring.value = offset; spring.velocity = 0f;
                } else {
                    rawDistance = 0f;
                    apply(0f);
                }
                return super.onTouchEvent(ev);
            }
            case MotionEvent.ACTION_MOVE: {
                float dy = lastY - ev.getY();
                lastY = ev.getY();
                long now = SystemClock.uptimeMillis();
                // The time step is floored at 1/240 s, so two moves in the same millisecond cannot
                // divide by zero.
                float dt = Math.max(1f / 240f, (now - lastMoveAt) / 1000f);
                lastMoveAt = now;
                // Exponential smoothing that gives the newest sample 65% weight.
                fingerVelocity = fingerVelocity * 0.35f + (dy / dt) * 0.65f;

                int beforeScroll = getScrollY();
                boolean consumed = super.onTouchEvent(ev);
                // The part of dy the list did not scroll. For example, dy = 20 with 5 pixels
                // actually scrolled leaves 15 for over-scroll.
                float applied = dy - (getScrollY() - beforeScroll);

                boolean atTop = !canScrollVertically(-1), atBottom = !canScrollVertically(1);
                // True at either edge, not only the top, when the list left some of the move
                // unused in that edge's direction.
                boolean hitTopBoundary = (atTop && applied < -0.01f) || (atBottom && applied > 0.01f);
                boolean hadOverScroll = Math.abs(rawDistance) > 0.01f;

                // The finger is moving back against an existing stretch, so the stretch relaxes
                // before the list scrolls.
                if (hadOverScroll && Math.abs(dy) > 0.001f
                        && Math.signum(dy) == Math.signum(rawDistance)) {
                    // Undoes any scroll the superclass made during this move, so only the stretch
                    // changes.
                    int realDelta = getScrollY() - beforeScroll;
                    if (realDelta != 0) scrollBy(0, -realDelta);

                    // Example: rawDistance 10 and dy 25 give usable 10, so next is 0. The
                    // remaining 15 pixels are then scrolled into the list below.
                    float usable = Math.copySign(Math.min(Math.abs(dy), Math.abs(rawDistance)), dy);
                    float returnedToList = dy - usable;
                    float next = rawDistance - usable;
                    // A move that would cross zero stops at zero, so the stretch never flips to
                    // the other edge.
                    if (Math.signum(next) != Math.signum(rawDistance)) next = 0f;
                    rawDistance = next;
                    apply(defaultParabolaScrollEasing(next, getHeight()));
                    if (next == 0f) {
                        startRebound(0f);
                        if (Math.abs(returnedToList) > 0.5f) scrollBy(0, Math.round(returnedToList));
                    }
                    return true;
                }

                // Either the list is at an edge and could not take the move, or a stretch exists
                // and the list left part of the move unused. In both cases that remainder changes
                // rawDistance.
                if (hitTopBoundary || (hadOverScroll && Math.abs(applied) > 0.01f)) {
                    float next = rawDistance - applied;
                    if (hadOverScroll && Math.signum(next) != Math.signum(rawDistance)) next = 0f;
                    rawDistance = next;
                    apply(defaultParabolaScrollEasing(rawDistance, getHeight()));
                    if (rawDistance == 0f) startRebound(0f);
                    return true;
                }
                return consumed;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean scrollable = canScrollVertically(-1) && canScrollVertically(1);
                // When the list can scroll both ways, or nothing is stretched, release is handled
                // entirely by the superclass.
                if (scrollable || (!(Math.abs(offset) > 0.5f) && rawDistance == 0f)) {
                    fingerVelocity = 0f;
                    return super.onTouchEvent(ev);
                }
                // ACTION_UP is passed on as ACTION_CANCEL, so the superclass ends the drag without
                // starting a fling that would fight the rebound.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                } else {
                    super.onTouchEvent(ev);
                }
                rawDistance = 0f;
                // fingerVelocity is positive for upward finger motion, while a positive offset
                // means the child moved down, hence the negation.
                startRebound(-fingerVelocity);
                return true;
            }
            default: return super.onTouchEvent(ev);
        }
    }

    /**
     * Watches a running fling. Once the scroll stops moving, the direction of the last nonzero
     * delta tells whether it stopped against an edge, and if so the fling becomes an impulse.
     */
    @Override public void computeScroll() {
        int before = getScrollY();
        super.computeScroll();
        int delta = getScrollY() - before;
        if (!flinging) return;
        if (delta != 0) {
            lastFlingDelta = delta;
            flingIdleFrames = 0;
            return;
        }
        flingIdleFrames++;
        int vDelta = lastFlingDelta != 0 ? lastFlingDelta
                : Math.round(flingVelocityY / 60f);
        if (vDelta == 0) { flinging = false; flingIdleFrames = 0; return; }
        boolean atEdge = vDelta > 0
                ? !canScrollVertically(1) : !canScrollVertically(-1);
        if (atEdge) {
            flinging = false; flingIdleFrames = 0; lastFlingDelta = 0;
            applyImpulse(vDelta);
            return;
        }
        // Not at an edge, so after three idle frames the fling is treated as finished.
        if (flingIdleFrames > 2) {
            flinging = false; flingIdleFrames = 0; lastFlingDelta = 0;
        }
    }

    /**
     * A fling that starts while already at an edge in its direction, at 120 px/s or more, skips
     * the platform fling and goes straight to the impulse.
     */
    @Override public void fling(int velocityY) {
        flingVelocityY = velocityY;
        flinging = true;
        flingIdleFrames = 0;
        lastFlingDelta = 0;
        boolean atEdge = velocityY > 0
                ? !canScrollVertically(1) : !canScrollVertically(-1);
        if (atEdge && Math.abs(velocityY) >= 120) {
            flinging = false;
            applyImpulse(Math.round(velocityY / 60f));
            return;
        }
        super.fling(velocityY);
    }

    /**
     * Ignored while a stretch is still visible, so an impulse never stacks on an existing offset.
     */
    private void applyImpulse(int velocityY) {
        if (Math.abs(offset) > 0.5f) return;
        impulseV = velocityY;
        impulseFrames = 0;
        rawDistance = 0f;
        removeCallbacks(impulseTick);
        postOnAnimation(impulseTick);
    }

    private void startRebound(float velocity) {
        rawDistance = 0f;
        reboundFrames = 0;
        removeCallbacks(rebound);
        removeCallbacks(impulseTick);
        // Offsets under 0.4 px snap straight to zero without animating.
        if (Math.abs(offset) < 0.4f) { spring.value = 0f; spring.velocity = 0f; apply(0f); return; }
        spring.value = offset;
        spring.target = 0f;
        spring.velocity = Math.max(-MAX_VELOCITY, Math.min(MAX_VELOCITY, velocity));
        // Zero makes the first rebound frame use a 16 ms step.
        lastFrameAt = 0;
        if (Math.abs(offset) < 0.4f && Math.abs(spring.velocity) < 26f) {
            spring.value = 0f; spring.velocity = 0f; apply(0f);
            return;
        }
        postOnAnimation(rebound);
    }

    private final Runnable rebound = new Runnable() {
        @Override public void run() {
            // After 180 frames the rebound is forced to finish, even if it has not settled.
            if (++reboundFrames > 180) { finishRebound(); return; }
            long now = SystemClock.uptimeMillis();
            // The step is capped at 48 ms so a stalled frame cannot overshoot the spring.
            float dt = lastFrameAt == 0 ? 0.016f : Math.min(0.048f, (now - lastFrameAt) / 1000f);
            lastFrameAt = now;
            spring.step(dt);
            apply(spring.value);
            if (Math.abs(spring.value) < 0.4f && Math.abs(spring.velocity) < 26f) {
                finishRebound();
                return;
            }
            postOnAnimation(this);
        }
    };

    private final Runnable impulseTick = new Runnable() {
        @Override public void run() {
            // After 150 frames the impulse is abandoned and the rebound takes over.
            if (++impulseFrames > 150) {
                rawDistance = 0f; impulseV = 0f;
                startRebound(0f);
                return;
            }
            // Velocity decays by 28% each frame and pushes rawDistance against its sign. An
            // impulse of 50 decays to 2 or less after 10 frames.
            impulseV *= 0.72f;
            rawDistance += -impulseV * 0.55f;
            apply(defaultParabolaScrollEasing(rawDistance, getHeight()));
            if (Math.abs(impulseV) > 2f) {
                postOnAnimation(this);
                return;
            }
            rawDistance = 0f;
            startRebound(impulseV * FLING_VELOCITY_SCALE);
        }
    };

    private void finishRebound() {
        spring.value = 0f; spring.velocity = 0f; lastFrameAt = 0; reboundFrames = 0;
        apply(0f);
    }

    private void apply(float value) {
        // Values under 0.01 snap to zero, so the offset reads exactly zero once settled.
        if (Math.abs(value) < 0.01f) value = 0f;
        offset = value;
        View child = getChildAt(0);
        if (child != null) child.setTranslationY(value);
        if (listener != null) listener.onOverScroll(value);
        invalidate();
    }
}
