package io.github.evrito.hyperhand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Page-owned top bar.
 *
 * <ul>
 *   <li>expanded: a large title plus a subtitle line, with an optional
 *       top-right Icons.* action;</li>
 *   <li>progressive reduction: the large title drifts up and fades while a
 *       small toolbar title becomes readable;</li>
 *   <li>collapsed: only the small title remains.</li>
 * </ul>
 *
 * <p>Behind the text a progressive blur of the backdrop source is drawn; plain
 * pages get a solid fill instead. During a pager swipe the headers of the two
 * neighbouring pages are blended.
 */
final class TopBar extends View {

    private final Theme.Colors pal;
    private final ProgressiveBlur progressive;
    private int statusInset;

    // Expanded-mode content.
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint largePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String title = "";
    private String subtitle = "";
    private String large = "";
    private int actionIcon = -1;
    private OnAction action;

    /**
     * These arrays share one length and index; setPages replaces all of them together.
     */
    private String[] pageTitles = new String[0];
    private String[] pageSubs = new String[0];
    private boolean[] pageLarge = new boolean[0];
    private boolean[] pagePlain = new boolean[0];
    /**
     * Per-page large-title collapse, index-aligned to the pager. Each page reports
     * its own ({@link #setCollapseAt}); {@link #pagePos} merely picks which two to
     * blend between in onDraw.
     */
    private float[] pageCollapse = new float[0];
    private float pagePos;
    private int currentPage;

    /**
     * Mirrored into pageCollapse[currentPage] by setCollapse and setPage, and read back from it by
     * setCurrentPage. onDraw reads only the array.
     */
    private float collapse; // 0 = large (expanded), 1 = small (collapsed)

    private final RectF actionRect = new RectF();

    TopBar(Context context, Theme.Colors pal) {
        super(context);
        this.pal = pal;
        titlePaint.setTypeface(Theme.medium());
        titlePaint.setTextSize(Theme.dpf(context, Theme.T_HERO));
        titlePaint.setColor(pal.title);
        subPaint.setTypeface(Theme.regular());
        subPaint.setTextSize(Theme.dpf(context, Theme.T_SUM));
        subPaint.setColor(pal.summary);
        largePaint.setTypeface(Theme.regular());
        largePaint.setTextSize(Theme.dpf(context, Theme.T_DISPLAY));
        largePaint.setColor(pal.title);
        progressive = new ProgressiveBlur(context, pal, this);
        progressive.setGradient(ProgressiveBlur.Gradient.TOP);
        setClickable(true);
    }

    /**
     * A null titles array gives zero pages, and onDraw then draws nothing. Missing or short extra
     * arrays give these defaults: empty subtitle, large title on, plain off. Every page's collapse
     * resets to 0.
     */
    void setPages(String[] titles, String[] subs, boolean[] large, boolean[] plain) {
        int n = titles == null ? 0 : titles.length;
        pageTitles = new String[n];
        pageSubs = new String[n];
        pageLarge = new boolean[n];
        pagePlain = new boolean[n];
        pageCollapse = new float[n];
        for (int i = 0; i < n; i++) {
            pageTitles[i] = titles[i] != null ? titles[i] : "";
            pageSubs[i] = subs != null && i < subs.length && subs[i] != null ? subs[i] : "";
            pageLarge[i] = large == null || i >= large.length || large[i];
            pagePlain[i] = plain != null && i < plain.length && plain[i];
            pageCollapse[i] = 0f;
        }
        requestLayout();
        invalidate();
    }

    void setPagePosition(float position) {
        // Moves under 0.0005 are dropped to skip redundant redraws.
        if (Math.abs(position - pagePos) < 0.0005f) return;
        pagePos = position;
        invalidate();
    }

    void setCurrentPage(int page, int icon, OnAction listener) {
        currentPage = page;
        collapse = page >= 0 && page < pageCollapse.length ? pageCollapse[page] : 0f;
        actionIcon = icon;
        action = listener;
        invalidate();
    }

    /**
     * A page reports its own collapse progress (0 = large title, 1 = collapsed).
     * Repaints only when that page is on screen.
     */
    void setCollapseAt(int page, float collapseProgress) {
        if (page < 0 || page >= pageCollapse.length) return;
        if (Math.abs(collapseProgress - pageCollapse[page]) < 0.001f) return;
        pageCollapse[page] = collapseProgress;
        // Only pages within one position of pagePos can be blended. At pagePos 2.3, pages 2 and 3
        // repaint and page 1 (1.3 away) does not.
        if (Math.abs(page - pagePos) < 0.999f) invalidate();
    }

    /** Switch text/action for the active page. Always starts in the large state. */
    void setPage(String newTitle, String newSubtitle, boolean largeState, int icon, OnAction listener) {
        title = newTitle != null ? newTitle : "";
        // large is empty unless largeState; headerBlockHeight reads it to pick the collapse
        // distance.
        large = largeState ? title : "";
        subtitle = newSubtitle != null ? newSubtitle : "";
        actionIcon = icon;
        action = listener;
        collapse = 0f;
        if (currentPage >= 0 && currentPage < pageCollapse.length) pageCollapse[currentPage] = 0f;
        requestLayout();
        invalidate();
    }

    void setPage(String newTitle, String newSubtitle, int icon, OnAction listener) {
        setPage(newTitle, newSubtitle, true, icon, listener);
    }

    interface OnAction {
        void onAction();
    }

    void setBackdropSource(View source) {
        progressive.setBackdropSource(source);
    }

    void setBlurRadius(float radiusPx) {
        progressive.setBlurRadius(radiusPx);
    }

    void setStatusInset(int topPx) {
        if (statusInset == topPx) return;
        statusInset = topPx;
        requestLayout();
    }

    /**
     * Example: inset 63px at density 2.625 gives 63 + 137 (52dp) + 200 (76dp) = 400px.
     */
    int expandedHeight() {
        return statusInset + Theme.dp(getContext(), Theme.BAR_H) + Theme.dp(getContext(), Theme.HEADER_BLOCK);
    }

    int collapsedHeight() {
        return statusInset + Theme.dp(getContext(), Theme.BAR_H);
    }

    /** Header block height in px: the scroll distance over which the title collapses. */
    float headerBlockHeight() {
        // Large-title pages collapse over 76dp, others over 120dp. The 1px floor keeps setScroll's
        // division finite.
        return !(large == null || large.length() == 0) ? Math.max(1f, Theme.dpf(getContext(), Theme.HEADER_BLOCK)) : Math.max(1f, Theme.dpf(getContext(), 120f));
    }

    /**
     * Drive collapse from a page's scroll offset, clamped to 0..1.
     */
    void setScroll(int scrollY) {
        // At density 2 a large-title page has a 152px block, so scrollY 76 gives 0.5. Overscroll
        // below 0 and scrolling past the block clamp to 0 and 1.
        float t = scrollY / headerBlockHeight();
        setCollapse(t < 0f ? 0f : (t > 1f ? 1f : t));
    }

    void setCollapse(float progress) {
        if (Math.abs(progress - collapse) < 0.001f) return;
        collapse = progress;
        // Mirror into this page's slot so a swipe's blend of two headers shows the
        // current page at its real collapse.
        if (currentPage >= 0 && currentPage < pageCollapse.length) {
            pageCollapse[currentPage] = progress;
        }
        invalidate();
    }

    /** Current large-title collapse (0 expanded, 1 collapsed). */
    float collapse() {
        return collapse;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always the expanded height, so collapsing changes only what is drawn, not the
        // layout.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), expandedHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Marks the blur capture stale on every frame so it follows the backdrop as it scrolls.
        progressive.invalidateCapture();
        final int n = pageTitles.length;
        if (n == 0) return;

        float w = getWidth();
        float bar = Theme.dpf(getContext(), Theme.BAR_H);
        float safeTop = statusInset;
        float safeBottom = safeTop + bar;

        // Blend between the two pages flanking pagePos only, each at its own collapse.
        int left = (int) Math.floor(pagePos);
        if (left < 0) left = 0;
        if (left > n - 1) left = n - 1;
        float t = pagePos - left;
        if (t < 0.001f || left + 1 >= n) t = 0f;
        float collapseCurrent = pageCollapse[left];
        float collapseNext = left + 1 < n ? pageCollapse[left + 1] : collapseCurrent;
        float pageCollapseWeight = collapseCurrent + (collapseNext - collapseCurrent) * t;
        // The backdrop band below the toolbar shrinks from 44dp to 18dp as the page collapses.
        float gap = Theme.dpf(getContext(), (1f - pageCollapseWeight) * 26f + 18f);
        // Plain pages skip the progressive blur and get a solid page-colored fill
        // that fades in only near full collapse.
        float plain = 0f;
        if (n > 0) {
            float plainCurrent = pagePlain[left] ? 1f : 0f;
            float plainNext = left + 1 < n && pagePlain[left + 1] ? 1f : 0f;
            plain = plainCurrent + (plainNext - plainCurrent) * t;
        }
        // Mixed pairs switch between blur and solid fill at the midpoint of the swipe.
        if (plain < 0.5f) {
            progressive.draw(canvas, 0f, safeBottom + gap, pageCollapseWeight);
        } else {
            // Stays 0 up to collapse 0.86 and reaches 1 at full collapse; 0.93 gives 0.5. As it
            // grows, the fill's lower edge rises from the band's bottom to the toolbar bottom.
            float bottomIntensity = Theme.clamp01((pageCollapseWeight - .86f) / .14f) * plain;
            if (bottomIntensity > .003f) {
                Paint backdrop = new Paint(Paint.ANTI_ALIAS_FLAG);
                backdrop.setColor(Theme.alpha(pal.bg, bottomIntensity));
                canvas.drawRect(0f, 0f, w,
                        safeBottom + gap * (1f - bottomIntensity), backdrop);
            }
        }

        // Two pages share the full width and crossfade.
        float across = 1f - t;
        drawPage(canvas, left, -t * w, across);
        if (t > 0f) drawPage(canvas, left + 1, across * w, t);
    }

    /** One page's bar content, shifted by dx. */
    private void drawPage(Canvas canvas, int page, float dx, float edge) {
        if (page < 0 || page >= pageTitles.length) return;
        String t = pageTitles[page];
        String sub = pageSubs[page];
        float progress = pageCollapse[page];
        float w = getWidth();
        float bar = Theme.dpf(getContext(), Theme.BAR_H);
        float pad = Theme.dpf(getContext(), Theme.TITLE_PAD);
        float midY = statusInset + bar / 2f;
        // Large-title pages slide with the swipe; an inline page's title stays put
        // and crossfades instead.
        boolean smallStick = !pageLarge[page];
        canvas.save();
        canvas.translate(pageLarge[page] ? dx : 0f, 0f);

        float expanded = 1f - progress;

        // Large title and subtitle: drift up and fade out as the page collapses.
        if (pageLarge[page] && expanded > 0.01f && t.length() > 0) {
            float blockTop = statusInset + bar;
            canvas.save();
            // Rises by up to 0.35 of the header block at full collapse, about 26.6dp for 76dp.
            canvas.translate(0, -progress * headerBlockHeight() * 0.35f);
            largePaint.setAlpha(Math.round(Theme.clamp01(expanded) * 255f));
            // Baselines sit 32dp and 54dp below the toolbar bottom.
            canvas.drawText(t, pad, Theme.dpf(getContext(), 32f) + blockTop, largePaint);
            subPaint.setAlpha(Math.round(Theme.clamp01(expanded) * 255f));
            canvas.drawText(sub, pad, blockTop + Theme.dpf(getContext(), 54f), subPaint);
            canvas.restore();
        }

        // Small toolbar title fades in past 35% collapse.
        float smallAlpha = Math.max(0f, (progress - 0.35f) / 0.65f);
        // Inline pages don't slide, so they fade by their swipe weight instead.
        if (smallStick) smallAlpha *= Theme.clamp01(edge);
        if (smallAlpha > 0.01f) {
            titlePaint.setAlpha(Math.round(Theme.clamp01(smallAlpha) * 255f));
            // ascent is negative, so subtracting half of ascent + descent centers the glyph box on
            // midY.
            float smallBaseline = midY - (titlePaint.ascent() + titlePaint.descent()) / 2f;
            // titlePaint is shared by both pages drawn in a frame, so its alignment is restored
            // after use.
            android.graphics.Paint.Align prevAlign = titlePaint.getTextAlign();
            if (!pageLarge[page]) {
                // Center the small title only when it has no large title above it.
                titlePaint.setTextAlign(android.graphics.Paint.Align.CENTER);
            }
            // Inline pages center the small title; large-title pages keep it
            // left-aligned under the big title.
            canvas.drawText(t, pageLarge[page] ? pad : w / 2f, smallBaseline, titlePaint);
            titlePaint.setTextAlign(prevAlign);
        }
        // Restored before the icon, which applies dx itself and so slides even on inline pages.
        canvas.restore();

        // Right action icon, only for the current page and hidden once that page
        // has slid most of the way off.
        float visible = 1f - Math.min(1f, Math.abs(dx) / Math.max(1f, w) * 1.6f);
        if (page == currentPage && actionIcon >= 0 && visible > 0.04f) {
            float size = Theme.dpf(getContext(), 22f);
            float right = w - Theme.dpf(getContext(), 20f);
            float ax = right - size;
            float ay = midY - size / 2f;
            Icons.draw(canvas, actionIcon, ax + dx, ay, size, pal.title, 0f);
            // Keep the hit target only while settled on the current page.
            float distance = Math.abs(pagePos - currentPage);
            if (distance < 0.02f) {
                // Hit area reaches 12dp past the icon on each side and is 40dp tall, centered on
                // the toolbar.
                actionRect.set(ax - Theme.dpf(getContext(), 12f), midY - Theme.dpf(getContext(), 20f), right + Theme.dpf(getContext(), 12f), midY + Theme.dpf(getContext(), 20f));
            } else {
                actionRect.setEmpty();
            }
        } else {
            // Every drawPage call writes actionRect, so the last page drawn in a frame decides the
            // hit target.
            actionRect.setEmpty();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With an action set, the bar consumes the gesture once it starts on the
        // icon. Fire the action only when the touch starts AND ends on it; any other
        // case (a swipe, a CANCEL, a tap off the icon) does nothing.
        if (action == null || actionIcon < 0) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Hit-tests against the rect from the last draw; an empty rect matches nothing.
            if (actionRect.contains(event.getX(), event.getY())) {
                setPressed(true);
                return true;
            }
            // A DOWN off the icon is not consumed, so the gesture goes to views underneath.
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            final boolean inside = actionRect.contains(event.getX(), event.getY());
            setPressed(false);
            if (inside && action != null) {
                performClick(); // notify click listeners and accessibility
                Haptics.get(getContext()).click();
                action.onAction();
            }
            return inside;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        // MOVE and CANCEL are consumed while this view owns the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
