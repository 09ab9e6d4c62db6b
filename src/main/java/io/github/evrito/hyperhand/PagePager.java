package io.github.evrito.hyperhand;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 *  The swipeable stage for the top-level pages.
 *
 *  Children are laid out full-size and placed by translation. A horizontal drag moves a raw offset in pages;
 *  past the first or last page a rubber-band mapping ({@link #visualFromRaw}) turns it into the visual offset.
 *  Releasing settles on a damped spring (a softer one when springing back from an over-pull), programmatic
 *  page changes use a cubic tween. Vertical scrolling belongs to each page's inner {@link ScrollView}.
 */
final class PagePager extends ViewGroup {
    interface OnPageChange {
        void onPageScrolled(float position, boolean fromUser);
        void onPageSelected(int page);
    }

    private static final float SPRING_K = 300f;
    /**
     * With unit mass, damping = 2*sqrt(k)*ratio. Here sqrt(300) ≈ 17.32, so damping ≈ 27.7, a 0.8
     * ratio that overshoots slightly. The edge spring uses ratio 0.9: sqrt(190) ≈ 13.78, damping ≈
     * 24.8.
     */
    private static final float SPRING_DAMPING = 2f * (float) Math.sqrt(SPRING_K) * 0.8f;
    /** Edge over-pull springs back on its own, softer spring. */
    private static final float EDGE_SPRING_K = 190f;
    private static final float EDGE_SPRING_DAMPING = 2f * (float) Math.sqrt(EDGE_SPRING_K) * 0.9f;
    private static final float SETTLE_MAX_VELOCITY = 2.2f; // pages/sec
    private static final float EDGE_MAX_VELOCITY = 0.9f; // pages/sec
    /** Programmatic page changes get a tween, not the drag spring. */
    private static final int TWEEN_MS = 300;

    private final int touchSlop, minFlingVelocity, maxFlingVelocity;

    private int pageCount;
    private OnPageChange listener;
    /** Visual page position: integer when settled, fractional mid-flight, rubber-banded past the ends. */
    private float offset;
    /** The finger's position in pages, free to run out of range during an over-pull. */
    private float rawOffset;
    private int current;

    private boolean dragging;            // between the horizontal intercept and the finger lifting
    private boolean settling;            // spring or tween flight in progress
    private boolean verticalGesture;     // this touch already lost the page to vertical scrolling
    private float downX, downY, lastX;
    private int scrollAtDown;
    private VelocityTracker tracker;
    private boolean animating;
    private boolean tweenMode;
    private boolean edgeRebound;
    private float animFrom, animTarget, animVelocity;
    private long animStartAt, animLastFrameAt;

    private boolean following;
    /** The current touch went down while a settle flight was under way. */
    private boolean settleInterrupted;

    PagePager(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        setClipChildren(true); // neighbours translate in from off-edge
    }

    void setOnPageChange(OnPageChange listener) {
        this.listener = listener;
    }

    void setPageCount(int count) {
        // At least one page, so clampPage's pageCount - 1 never goes negative. The current page is
        // clamped to the new count, and the position snaps to it, ending any flight.
        pageCount = Math.max(1, count);
        current = clampPage(current);
        animating = settling = edgeRebound = false;
        offset = rawOffset = current;
        requestLayout();
    }

    int pageCount() {
        return pageCount;
    }

    int currentPage() {
        return current;
    }

    /** True while the finger itself is dragging the carousel. */
    boolean isUserDragging() {
        return dragging;
    }

    /** Programmatic paging: a 300ms tween from the current position, or an immediate jump. */
    void setCurrentPage(int page, boolean animated) {
        page = clampPage(page);
        // Nothing to do when already resting on the page. The 0.01 tolerance absorbs float drift.
        if (page == current && !settling && Math.abs(offset - page) < 0.01f) return;
        following = false;
        current = page;
        // Before layout the width is 0, and a tween would move nothing. The pager jumps instead,
        // and onLayout recomputes the translations later.
        if (!animated || getWidth() == 0) {
            offset = rawOffset = page;
            animating = settling = edgeRebound = false;
            applyScroll();
            notifyScrolled();
            return;
        }
        settling = tweenMode = true;
        edgeRebound = false;
        animFrom = offset;
        animTarget = page;
        animStartAt = SystemClock.uptimeMillis();
        animating = true;
        postInvalidateOnAnimation();
    }

    private int clampPage(int page) {
        return page < 0 ? 0 : Math.min(page, pageCount - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                // Remember whether this touch landed on an in-flight settle; otherwise re-ground the raw position
                // on the visual one (the rubber-band pass is a pure mapping, so no value jumps).
                settleInterrupted = animating;
                dragging = false;
                verticalGesture = false;
                edgeRebound = false;
                // While a flight runs, each spring frame already sets rawOffset equal to offset.
                // Re-grounding through the inverse is only needed at rest, where offset may be
                // rubber-banded.
                if (!animating) rawOffset = rawFromVisual(offset);
                track(event);
                scrollAtDown = scrollYOfCurrent();
                return false;
            case MotionEvent.ACTION_MOVE:
                track(event);
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Vertical intent is decided once: a vertical-dominant move past the slop, or the inner page
                // having scrolled since the touch went down.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                    verticalGesture = true;
                }
                // If the inner page scrolled since the down event, this touch belongs to vertical
                // scrolling even when dy is still under the slop.
                if (!verticalGesture && scrollYOfCurrent() != scrollAtDown) {
                    verticalGesture = true;
                }
                if (verticalGesture) return false;
                // Claim the touch only for a clearly horizontal drag, so taps and vertical scrolls are not stolen.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.4f
                        // The vertical drift must also stay small, absolutely or relative to the horizontal one.
                        && (Math.abs(dy) < touchSlop * 2 || Math.abs(dy) < Math.abs(dx) * 0.4f)) {
                    takeOverAnimation();
                    dragging = true;
                    lastX = event.getX();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                releaseTracker();
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                if (!animating) {
                    edgeRebound = false;
                    rawOffset = rawFromVisual(offset);
                }
                track(event);
                return true;
            case MotionEvent.ACTION_MOVE: {
                track(event);
                if (!dragging) {
                    if (verticalGesture) return true;
                    // No intercept claimed this touch yet: decide horizontal intent here.
                    float hdx = event.getX() - downX;
                    float hdy = event.getY() - downY;
                    // This fallback path applies only the slop and 1.4x ratio test, without the
                    // drift limit used in the intercept.
                    if (!(Math.abs(hdx) > touchSlop && Math.abs(hdx) > Math.abs(hdy) * 1.4f)) return true;
                    takeOverAnimation();
                    dragging = true;
                    lastX = event.getX();
                }
                // lastX was reset when the drag was claimed, so the slop distance is not applied
                // as a sudden jump.
                float delta = event.getX() - lastX;
                lastX = event.getX();
                moveBy(delta);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                int xVelocity = 0;
                if (tracker != null) {
                    tracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    xVelocity = Math.round(tracker.getXVelocity());
                }
                releaseTracker();
                if (wasDragging) {
                    // A cancel settles back to the current page with zero velocity.
                    settle(xVelocity, event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                    settleInterrupted = false;
                } else if (settleInterrupted) {
                    // A tap during a settle leaves the flight running.
                    settleInterrupted = false;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A drag that starts during a settle flight stops it and re-grounds the raw position on the visual one,
     *  so no value jumps.
     */
    private void takeOverAnimation() {
        if (!settleInterrupted) return;
        settleInterrupted = false;
        animating = settling = edgeRebound = false;
        rawOffset = rawFromVisual(offset);
    }

    private void track(MotionEvent event) {
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(event);
    }

    private void releaseTracker() {
        if (tracker != null) {
            tracker.recycle();
            tracker = null;
        }
    }

    private void moveBy(float dxPixels) {
        int width = getWidth();
        if (width <= 0) return;
        following = true;
        // A finger moving right (positive dx) lowers the offset toward earlier pages. Pixels are
        // divided by width to get pages.
        rawOffset -= dxPixels / width;
        offset = visualFromRaw(width);
        applyScroll();
        notifyScrolled();
    }

    // --- The rubber-band pass: identity in range, parabolic over-scroll out of range ---

    private float visualFromRaw(int width) {
        // base is the raw position clamped to [0, pageCount - 1]. excess is the over-pull in pages
        // and is negative past the first page. The easing works in pixels, so excess is scaled up
        // and the result scaled back down.
        float base = Math.max(0f, Math.min(pageCount - 1, rawOffset));
        float excess = rawOffset - base;
        if (excess == 0f) return base;
        return base + MiuixScrollView.defaultParabolaScrollEasing(excess * width, width) / width;
    }

    /**
     * Inverse of {@link #visualFromRaw}, found by bisection: 24 halvings of the bracket [0, 3x width].
     */
    private float rawFromVisual(float visual) {
        if (visual >= 0f && visual <= pageCount - 1) return visual;
        int width = Math.max(1, getWidth());
        float edge = visual < 0f ? 0f : pageCount - 1;
        float excess = (visual - edge) * width;
        float target = Math.abs(excess);
        float lo = 0f;
        // The bracket assumes an over-pull of at most 3 widths. 24 halvings shrink it to
        // 3*width/2^24, well under a pixel. Bisection relies on the easing increasing over this
        // bracket.
        float hi = 3f * width;
        for (int i = 0; i < 24; i++) {
            float mid = (lo + hi) * 0.5f;
            if (MiuixScrollView.defaultParabolaScrollEasing(mid, width) < target) lo = mid; else hi = mid;
        }
        // copySign restores the direction, so a visual offset below 0 yields a raw offset below 0.
        return edge + Math.copySign(lo / width, excess);
    }

    private void settle(int velocity, boolean cancelled) {
        // Out of range springs straight back on the softer edge spring.
        if (rawOffset < 0f || rawOffset > pageCount - 1) {
            startEdgeRebound(velocity, rawOffset < 0f ? 0f : pageCount - 1, cancelled);
            return;
        }
        int target = Math.round(offset);
        if (!cancelled && Math.abs(velocity) > minFlingVelocity) {
            // A fling moves to the neighbouring page in its direction.
            target = (int) (velocity < 0 ? Math.ceil(offset) : Math.floor(offset));
        }
        target = clampPage(target);
        if (cancelled) target = current;
        // Converts px/s to pages/s with the sign flipped to match offset. Example: -2000 px/s on a
        // 1000 px width gives +2 pages/s, under the 2.2 cap.
        float velocityPages = cancelled ? 0f : -velocity / (float) Math.max(1, getWidth());
        // Damp a fling that pushes into the first or last page.
        if (target == 0 && velocityPages < 0f) velocityPages *= 0.25f;
        if (target == pageCount - 1 && velocityPages > 0f) velocityPages *= 0.25f;
        animVelocity = Math.max(-SETTLE_MAX_VELOCITY, Math.min(SETTLE_MAX_VELOCITY, velocityPages));
        tweenMode = false;
        edgeRebound = false;
        animFrom = offset;
        animTarget = target;
        // In range the raw and visual positions coincide.
        rawOffset = offset;
        animLastFrameAt = SystemClock.uptimeMillis();
        settling = animating = true;
        postInvalidateOnAnimation();
    }

    private void startEdgeRebound(int velocity, float target, boolean cancelled) {
        float velocityPages = cancelled ? 0f : -velocity / (float) Math.max(1, getWidth());
        // band is true when the release velocity points further out past the edge. That gets the
        // stronger 0.45 cut. Velocity heading back inward keeps 0.65 of itself. Both are then
        // capped at 0.9 pages/s.
        boolean band = (target == 0 && velocityPages < 0f) || (target > 0 && velocityPages > 0f);
        animVelocity = Math.max(-EDGE_MAX_VELOCITY, Math.min(EDGE_MAX_VELOCITY,
                velocityPages * (band ? 0.45f : 0.65f)));
        tweenMode = false;
        edgeRebound = true;
        animFrom = offset;
        animTarget = target;
        animLastFrameAt = SystemClock.uptimeMillis();
        settling = animating = true;
        postInvalidateOnAnimation();
    }

    private void applyScroll() {
        int width = getWidth();
        for (int i = 0, n = getChildCount(); i < n; i++) {
            // Child i sits i widths to the right, shifted by the offset. Example: offset 1.5 on a
            // 1000 px width puts child 1 at -500 and child 2 at +500.
            getChildAt(i).setTranslationX(-offset * width + i * width);
        }
        invalidate();
    }

    private void notifyScrolled() {
        if (listener != null) listener.onPageScrolled(offset, following);
    }

    @Override
    public void computeScroll() {
        if (!animating) return;
        if (tweenMode) {
            // 300ms cubic in-out from the frozen start point.
            long elapsed = SystemClock.uptimeMillis() - animStartAt;
            if (elapsed >= TWEEN_MS) {
                offset = rawOffset = animTarget;
                finishSettle();
                return;
            }
            float u = elapsed / (float) TWEEN_MS;
            // Cubic ease in-out: u = 0.25 gives 0.0625, u = 0.5 gives 0.5, u = 0.75 gives 0.9375.
            float eased = u < 0.5f ? 4f * u * u * u : 1f - (float) Math.pow(-2f * u + 2f, 3f) / 2f;
            rawOffset = offset = animFrom + (animTarget - animFrom) * eased;
            applyScroll();
            notifyScrolled();
            postInvalidateOnAnimation();
            return;
        }
        // The settle/rebound spring, integrated with semi-implicit Euler.
        long now = SystemClock.uptimeMillis();
        // The step is clamped to [1/240 s, 50 ms]. A long frame gap cannot blow up the explicit
        // step, and back-to-back frames still advance.
        float dt = Math.min(0.05f, Math.max(1f / 240f, (now - animLastFrameAt) / 1000f));
        animLastFrameAt = now;
        float k = edgeRebound ? EDGE_SPRING_K : SPRING_K;
        float damping = edgeRebound ? EDGE_SPRING_DAMPING : SPRING_DAMPING;
        float spring = -k * (offset - animTarget) - damping * animVelocity;
        animVelocity += spring * dt;
        offset += animVelocity * dt;
        rawOffset = offset;
        // The spring rests once within 0.002 pages of the target and slower than 0.02 pages/s.
        if (Math.abs(offset - animTarget) < 0.002f && Math.abs(animVelocity) < 0.02f) {
            offset = rawOffset = animTarget;
            finishSettle();
            return;
        }
        applyScroll();
        notifyScrolled();
        postInvalidateOnAnimation();
    }

    private void finishSettle() {
        animating = settling = edgeRebound = false;
        // The resting offset is forced to a whole, in-range page, so the cast to int below is
        // exact.
        offset = rawOffset = clampPage(Math.round(offset));
        applyScroll();
        notifyScrolled();
        following = false;
        // onPageSelected fires after every finished settle, even when the page did not change.
        if (offset != current) {
            current = (int) offset;
            if (listener != null) listener.onPageSelected(current);
        } else if (listener != null) {
            listener.onPageSelected(current);
        }
    }

    /**
     * Scroll position of the inner ScrollView of the page nearest the current offset, or 0 if it has none.
     */
    private int scrollYOfCurrent() {
        // Rounds and clamps the offset to a valid page index, including during a rubber-banded
        // over-pull.
        View page = getChildAt(Math.max(0, Math.min(pageCount - 1, Math.round(offset))));
        ScrollView sv = MainActivity.scrollOf(page);
        return sv == null ? 0 : sv.getScrollY();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0, n = getChildCount(); i < n; i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            // Every child gets the same full-size box. Only the translation decides which page
            // shows.
            child.layout(0, 0, width, b - t);
            child.setTranslationX(-offset * width + i * width);
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        // pageCount grows to match the child count but is never lowered here.
        if (getChildCount() > pageCount) pageCount = getChildCount();
    }
}
