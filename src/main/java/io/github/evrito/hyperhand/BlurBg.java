/*
 * Replaces the background of an expanded panel view, reached by reflection on a manager object,
 * with a blurred and dimmed copy of the system wallpaper, and keeps it there. A background thread
 * renders the wallpaper small, box-blurs and dims it, and caches the result under a key built from
 * wallpaper id, screen size, blur radius and dim. Views ask for the blur through applyNow and
 * applyOnViewInternal, which start a build when the key misses; when the build finishes, the blur
 * is applied again. The panel view and the overlay view, once given the blur or made transparent,
 * are recorded as locked, and blockBackgroundOverwrite is consulted before their background
 * changes so that other writes are refused. All state lives in static volatile fields shared by
 * the main thread, view threads and the build thread.
 */
package io.github.evrito.hyperhand;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 把灵动岛展开面板（面板管理器的 mBackgroundView）的背景换成我们自己的"壁纸模糊图"。
 * 系统会持续重画面板背景，单次设置的模糊图很快会被盖掉，所以这里做两件事：
 *   1) apply():把模糊图设到面板背景，并锁定该 view。
 *   2) blockBackgroundOverwrite():拦下系统对已锁定 view 的背景覆盖，让模糊图留住。
 * 模糊图按"壁纸 + 分辨率 + 模糊参数"离线算一次并缓存；失败只记日志，保持系统原色。
 */
final class BlurBg {

    /**
     * Not instantiable; all state is static.
     */
    private BlurBg() {
    }

    // 面板管理器
    private static volatile Object sBgManager;
    // 最近一次的 overlay view 及其布局参数，供刷新/强刷用
    private static volatile View sLastOverlay;
    /**
     * Tag and layout width and height of the most recent overlay, replayed by refreshOverlay,
     * forceApplyOverlay and the re-apply after a build.
     */
    private static volatile String sLastOverlayTag;
    private static volatile int sLastLpW;
    private static volatile int sLastLpH;
    /**
     * Ensures the missing-mBackgroundView diagnostic is logged at most once.
     */
    private static volatile boolean sMissingLogged;
    /**
     * Last manager passed to apply or onPanelManager; the build thread re-applies to it, and probe
     * reads its panel view from it.
     */
    private static volatile Object sLastWm;
    /**
     * Full-size blurred bitmap; identity comparisons against it and sCropped decide whether a
     * background is ours.
     */
    private static volatile Bitmap sBitmap;

    /**
     * Cache key of sBitmap; the bitmap is used only while this equals the key computed from
     * current settings.
     */
    private static volatile String sBitmapKey;
    /**
     * True while a build thread runs; buildAsync refuses to start a second one.
     */
    private static volatile boolean sBuilding;
    private static volatile long sLastOverlayLogAt;
    // 按高度裁剪后的模糊图缓存
    private static volatile Bitmap sCropped;
    /**
     * Target height sCropped was cut at; a different height replaces the single cached crop.
     */
    private static volatile int sCroppedH;
    // overlay 的补刷延时（ms）
    private static final int[] OVERLAY_DELAYS = {260, 620, 1100, 1800};

    // 锁定的 view：它们的 setBackground 会经 blockBackgroundOverwrite 拦截系统覆盖。
    private static volatile View sLockedOverlay;   // 锁定的 overlay
    // 日志限频
    private static volatile long sLastApplyLogAt;
    private static volatile long sLastBlockLogAt;
    private static volatile long sLastPanelLogAt;

    // 探针期间设 true，不拦截任何背景写入
    private static volatile boolean sAllowAnyBackground;

    private static Method sThemeColor;
    // overlay 已设为透明（由面板承载模糊）
    private static volatile boolean sOverlayTransparent;
    private static Field sViewField;
    private static boolean sViewFieldResolved;
    /**
     * Makes the captured panel view and its tree be logged only once.
     */
    private static volatile boolean sPanelViewLogged;
    /**
     * Key of the last requested build; keeps applyOnViewInternal from requesting the same key
     * again while a build runs.
     */
    private static volatile String sRequestedKey;
    /**
     * Round counter for overlay refresh chains; each applyToOverlay bumps it, and a pending
     * refresh whose captured value no longer matches stops.
     */
    private static volatile int sOverlayToken;
    /**
     * Caps overlay tree dumps at two and tutorial tree dumps at three.
     */
    private static volatile int sOverlayDumped;
    private static volatile int sTutorialDumped;

    private static final Object LOCK = new Object();

    /** 记下面板管理器并立即试着换背景。 */
    static void apply(Object bgManager) {
        if (bgManager == null) {
            return;
        }
        sLastWm = bgManager;
        // Looked up on every call rather than cached, so a view the system rebuilt is picked up by
        // the next call.
        View host = fieldView(bgManager, "mBackgroundView");
        if (host != null) {
            if (!sPanelViewLogged) {
                sPanelViewLogged = true;
                HyperHand.log("blur bg: panel view captured: " + host.getClass().getName());
                HyperHand.log("blur bg: panel tree >>> " + dumpTree(host, 0));
            }
            // Zero layout sizes make makeDrawable rely on the view's measured size, falling back
            // to screen width.
            applyNow(host, "background-panel", 0, 0);
        } else if (!sMissingLogged) {
            sMissingLogged = true;
            HyperHand.log("blur bg: mBackgroundView not found on "
                    + bgManager.getClass().getName() + " fields=" + fieldNames(bgManager));
        }
    }

    /** overlay 层挂上时调用：overlay 设为透明，由面板承载模糊图；并按延时补刷。
     *  若 400ms 后仍未捕获面板，则退回在 overlay 上直接放模糊图。 */
    static void applyToOverlay(View bg, String tag, int lpW, int lpH) {
        if (bg == null) {
            return;
        }
        sLastOverlay = bg;
        sLastOverlayTag = tag;
        sLastLpW = lpW;
        sLastLpH = lpH;
        final int token = ++sOverlayToken;   // 新一轮开始，旧轮次的补刷随之失效
        // Each round starts with the panel carrying the blur, so applyOnViewInternal only clears
        // this overlay; the 400 ms fallback below may reverse that.
        sOverlayTransparent = true;
        applyNow(bg, tag, lpW, lpH);
        if (sOverlayDumped < 2) {

            sOverlayDumped++;
            HyperHand.log("blur bg: overlay tree(" + sOverlayDumped + ") >>> " + dumpTree(bg, 0));
        }
        // The refresh chain starts at index 0 and runs on the view's thread.
        scheduleOverlay(bg, tag, token, 0, lpW, lpH);
        // 兜底：没捕获到面板时，改在 overlay 上放模糊图
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Falls back only if no panel has been locked and no newer overlay replaced this
                // one, compared by identity.
                if (sLockedPanel == null && sLastOverlay == bg) {
                    sOverlayTransparent = false;
                    applyNow(bg, tag, lpW, lpH);
                    HyperHand.log("blur bg: no panel captured, fallback to overlay blur");
                }
            }
        }, 400);
    }

    /** 按 OVERLAY_DELAYS 链式补刷 overlay，直到轮次过期或 view 已拆。 */
    private static void scheduleOverlay(final View bg, final String tag, final int token, final int idx, final int lpW, final int lpH) {
        if (idx >= OVERLAY_DELAYS.length) {
            return;
        }
        // Each step posts the next delay after the previous refresh has run, so the refreshes land
        // roughly 260, 880, 1980 and 3780 ms after the round started.
        onViewThread(bg, new Runnable() {
            @Override
            public void run() {
                bg.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (token != sOverlayToken || !bg.isAttachedToWindow()) {
                            return;   // 新轮次或已拆
                        }
                        // Calls the inner apply directly, since this runnable already runs on the
                        // view's thread.
                        applyOnViewInternal(bg, tag, lpW, lpH);
                        scheduleOverlay(bg, tag, token, idx + 1, lpW, lpH);
                    }
                }, OVERLAY_DELAYS[idx]);
            }
        });
    }

    /** 对最近一次的 overlay 重新应用。 */
    static void refreshOverlay() {
        final View v = sLastOverlay;
        if (v == null) {
            return;
        }
        final String tag = sLastOverlayTag;
        onViewThread(v, new Runnable() {
            @Override
            public void run() {
                // Layout sizes are read when the runnable runs, so sizes from a newer
                // applyToOverlay win if it ran in between.
                applyOnViewInternal(v, tag, sLastLpW, sLastLpH);
            }
        });
    }

    // ---- 拦截系统覆盖 ----

    /** 背景是否已经是我们的模糊图。 */
    private static boolean isOurBackground(View v) {
        // Identity, not pixel, comparison: after a rebuild the old bitmap no longer matches, so
        // the view gets the new one.
        Drawable d = v.getBackground();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b == sBitmap || b == sCropped;
    }

    private static boolean isTransparent(Drawable d) {
        if (d == null) {
            return true;
        }
        // Alpha is the top byte: 0x00FFFFFF counts as transparent, 0x01000000 does not, and any
        // drawable that is not a ColorDrawable counts as opaque.
        return d instanceof ColorDrawable && ((ColorDrawable) d).getColor() >>> 24 == 0;
    }

    private static boolean isTransparentBg(View v) {
        return isTransparent(v.getBackground());
    }

    // 锁定的面板背景 view
    private static volatile View sLockedPanel;

    /** 在 setBackground 入口调用，决定是否拦下这次背景替换。
     *  —— 未锁定的 view 不碰；
     *  —— 已透明的 overlay 再设空/透明背景时放行；
     *  —— 新背景是我们的模糊图时放行；其余拦下。
     *  返回 true=拦截，false=放行。 */
    static boolean blockBackgroundOverwrite(View view, Drawable incoming) {
        // During the probe window every write passes.
        if (view == null || sAllowAnyBackground) {
            return false;
        }
        // Only the two locked views are guarded; writes to any other view pass untouched.
        if (view != sLockedOverlay && view != sLockedPanel) {
            return false;
        }
        // Lets the overlay be cleared while the panel carries the blur; once the fallback clears
        // sOverlayTransparent, null or transparent writes on the overlay are refused too.
        if (view == sLockedOverlay && sOverlayTransparent && isTransparent(incoming)) {
            return false;
        }
        if (incoming instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) incoming).getBitmap();
            // Both the full bitmap and the current crop count as ours, since makeDrawable may hand
            // out either.
            if (b == sBitmap || b == sCropped) {
                return false;
            }
        }
        // 系统要设的其他背景 → 拦下
        long now = SystemClock.uptimeMillis();
        // Logs at most once per 200 ms, as repaints may arrive every frame.
        if (now - sLastBlockLogAt > 200) {
            sLastBlockLogAt = now;
            HyperHand.log("blur bg: blocked system repaint on "
                    + (view == sLockedPanel ? "panel" : "overlay")
                    + " -> " + describeBackground(incoming));
        }
        return true;
    }

    /** 捕获面板管理器：立即换背景，并在几次延时后再试（系统可能异步重建 view）。 */
    static void onPanelManager(Object bgManager) {
        if (bgManager == null) {
            return;
        }
        // sBgManager is what onHostSetView and restore's theme color lookup read.
        sBgManager = bgManager;
        sLastWm = bgManager;
        HyperHand.log("blur bg: panel manager captured: " + bgManager.getClass().getName());
        apply(bgManager);
        Handler h = new Handler(Looper.getMainLooper());
        // The retries are independent, each timed from now rather than chained.
        int[] delays = {600, 1500, 3000};
        for (int i = 0; i < delays.length; i++) {
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each retry reads mBackgroundView again, so a view rebuilt after capture
                    // still gets the blur.
                    apply(bgManager);
                }
            }, delays[i]);
        }
    }

    /** 宿主 setView 时：若是面板的 view 或宿主，就对它应用模糊背景。 */
    static void onHostSetView(Object viewHost, View view, int lpW, int lpH) {
        Object mgr = sBgManager;
        if (mgr == null || view == null || viewHost == null) {
            return;
        }
        // Fields are read fresh on each call; the view matches if it is the manager's current
        // background view or if its host is the manager's view host.
        Object bg = readField(mgr, "mBackgroundView");
        Object mvh = readField(mgr, "mViewHost");
        if (!((bg != null && bg == view) || (mvh != null && mvh == viewHost))) {
            return;
        }
        HyperHand.log("blur bg: panel host setView " + view.getClass().getSimpleName()
                + " " + lpW + "x" + lpH + " attached=" + view.isAttachedToWindow());
        applyNow(view, "background-panel", lpW, lpH);
    }

    /** 打印教程 view 树（最多 3 次），用于诊断。 */
    static void dumpTutorialOnce(Object tutorialManager) {
        if (tutorialManager == null || sTutorialDumped >= 3) {
            return;
        }
        try {
            Object tv = readField(tutorialManager, "mTutorialView");
            if (tv instanceof View) {
                // The counter grows only when a View was actually found, so a missing tutorial
                // view does not use up the three dumps.
                sTutorialDumped++;
                HyperHand.log("blur bg: tutorial tree(" + sTutorialDumped + ") >>> "
                        + dumpTree((View) tv, 0));
            }
        } catch (Throwable ignored) {
        }
    }

    private static Object readField(Object target, String name) {
        if (target == null) {
            return null;
        }
        // Walks from the runtime class up to, but excluding, Object, so a field declared in a
        // superclass is found; the first class declaring the name wins, and any other access error
        // ends the search with null.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                // 到父类找
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    private static String fieldNames(Object o) {
        StringBuilder sb = new StringBuilder();
        try {
            // Lists only the runtime class's own declared fields, not inherited ones; used in the
            // missing-field log.
            for (Field f : o.getClass().getDeclaredFields()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(f.getName());
            }
        } catch (Throwable ignored) {
            return "?";
        }
        return sb.toString();
    }

    /** 递归打印 View 树：类名 + 尺寸 + 背景 + alpha + 可见性（最多 5 层、每层 6 个子级）。 */
    private static String dumpTree(View v, int depth) {
        StringBuilder sb = new StringBuilder();
        // Depths 0 to 5 are printed, six levels in all; anything deeper returns an empty string.
        if (v == null || depth > 5) {
            return sb.toString();
        }
        // Two spaces of indent per level.
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(v.getClass().getSimpleName())
                .append('[').append(v.getWidth()).append('x').append(v.getHeight()).append(']')
                .append(" bg=").append(describeBackground(v.getBackground()))
                .append(" a=").append(v.getAlpha())
                .append(" vis=").append(v.getVisibility());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Only the first six children are visited, keeping the log bounded.
            int n = Math.min(g.getChildCount(), 6);
            for (int i = 0; i < n; i++) {
                sb.append('\n').append(dumpTree(g.getChildAt(i), depth + 1));
            }
        }
        return sb.toString();
    }

    // ---- 核心设置（在 view 所在线程执行）----

    /** 返回 false 表示模糊图尚未就绪（已请求异步构建）。 */
    private static boolean applyOnViewInternal(View bg, String tag, int lpW, int lpH) {
        // Without an application context or config nothing can be decided; true is returned
        // because no build is pending.
        Context app = Hooks.currentApplication();
        if (app == null) {
            return true;
        }
        Cfg cfg;
        try {
            cfg = Cfg.get(app);
        } catch (Throwable t) {
            return true;
        }
        // Blur switched off: caches and locks are cleared and the views restored, but only if
        // something had been applied or built.
        if (!cfg.blurBg) {
            View ov = sLockedOverlay;
            View pv = sLockedPanel;
            if (ov != null || pv != null || sBitmap != null) {
                // Locks are cleared before restore so that blockBackgroundOverwrite lets the
                // restoring writes through.
                sRequestedKey = null;
                sBitmap = null;
                sBitmapKey = null;
                sLockedOverlay = null;
                sLockedPanel = null;
                // The panel goes back to the manager's theme color; the overlay is cleared.
                restore(pv, true);
                restore(ov, false);
                HyperHand.log("blur bg disabled");
            }
            return true;
        }
        // 面板 = 放模糊图；overlay = 设为透明，由面板承载模糊
        boolean isPanel = "background-panel".equals(tag);
        // With the flag cleared by applyToOverlay's fallback, the overlay takes the blur itself.
        if (!isPanel && sOverlayTransparent) {
            // The lock (here) and the transparent flag (applyToOverlay) are set before the write
            // below, so the hook's transparent exception already lets this null background pass.
            sLockedOverlay = bg;
            // Skips the write when the background is already null or fully transparent, avoiding a
            // repeated write and log line.
            if (!isTransparentBg(bg)) {
                try {
                    bg.setBackground(null);
                    HyperHand.log("blur bg: overlay -> transparent (panel carries the blur)");
                } catch (Throwable ignored) {}
            }
            return true;
        }
        String key = keyOf(app, cfg);
        Bitmap bmp = sBitmap;
        // The cached bitmap is used only when its key matches current settings and it has not been
        // recycled.
        if (bmp != null && key.equals(sBitmapKey) && !bmp.isRecycled()) {
            // Already showing our current bitmap, full or cropped: nothing to do.
            if (isOurBackground(bg)) {
                return true;
            }
            // Captured before the write, for the log below.
            String before = describeBackground(bg.getBackground());
            Drawable d;
            try {
                d = makeDrawable(app, bmp, bg, lpW, lpH);
                bg.setBackground(d);
            } catch (Throwable t) {
                HyperHand.log("blur bg: setBackground failed on " + tag + ": " + t);
                return true;
            }
            // The view is locked only after a successful write; a view that was already locked
            // accepts this write because the incoming bitmap is ours.
            if (isPanel) {
                sLockedPanel = bg;
            } else {
                sLockedOverlay = bg;
            }
            long now = SystemClock.uptimeMillis();
            long prev = isPanel ? sLastPanelLogAt : sLastOverlayLogAt;
            // Panel and overlay have separate 800 ms log throttles, so one does not silence the
            // other.
            if (now - prev > 800) {
                if (isPanel) {
                    sLastPanelLogAt = now;
                } else {
                    sLastOverlayLogAt = now;
                }
                HyperHand.log("blur bg applied: " + tag
                        + " view=" + bg.getWidth() + "x" + bg.getHeight() + " vis=" + bg.getVisibility()
                        + " bgBefore=" + before
                        + " key=" + key
                        + " bmp=" + bmp.getWidth() + "x" + bmp.getHeight()
                        + " mean=#" + String.format("%06X", meanColor(bmp)));
            }
            return true;
        }
        // 缓存里没有对应的图 → 异步构建
        if (!key.equals(sRequestedKey) || !sBuilding) {
            sRequestedKey = key;
            buildAsync(app, cfg, key);
        }
        // False means the blur is pending; the build thread applies it when done.
        return false;
    }

    /** 提前构建模糊图，免得首次展开时才算。 */
    static void warmUp(Context ctx) {
        try {
            Cfg cfg = Cfg.get(ctx);
            if (!cfg.blurBg) {
                return;
            }
            String key = keyOf(ctx, cfg);
            // Builds only when there is no bitmap or it was made for other settings, and none is
            // in progress; errors are swallowed, as this only gives a head start.
            if (sBitmap == null || !key.equals(sBitmapKey)) {
                if (!sBuilding) {
                    sRequestedKey = key;
                    buildAsync(ctx, cfg, key);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 强制把模糊图设到最近一次的 overlay 上（测试用）。 */
    static void forceApplyOverlay() {
        final View ov = sLastOverlay;
        final Context ctx = Hooks.currentApplication();
        final Bitmap bmp = sBitmap;
        // Logs which of the three prerequisites is missing.
        if (ov == null || ctx == null || bmp == null) {
            HyperHand.log("force: overlay=" + (ov != null) + " ctx=" + (ctx != null)
                    + " bmp=" + (bmp != null));
            return;
        }
        onViewThread(ov, new Runnable() {
            @Override
            public void run() {
                // Uses the bitmap without checking its key, and goes through makeDrawable so it is
                // cropped as in a normal apply; the guard lets it through because the bitmap is
                // ours.
                Drawable d = makeDrawable(ctx, bmp, ov, sLastLpW, sLastLpH);
                ov.setBackground(d);
                ov.invalidate();
                HyperHand.log("force: set blur on overlay " + ov.getWidth() + "x" + ov.getHeight()
                        + " -> bg=" + describeBackground(ov.getBackground())
                        + " alpha=" + ov.getAlpha() + " shown=" + ov.isShown());
            }
        });
    }

    /** 探针：面板涂红、overlay 涂绿，4 秒内不拦截背景写入，看哪个 view 真正显示。 */
    static void probe() {
        // Opens a 4-second window in which blockBackgroundOverwrite allows every write, including
        // the red and green fills below.
        sAllowAnyBackground = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sAllowAnyBackground = false;
            }
        }, 4000);
        // The panel view is read fresh from the last manager.
        final View panel = sLastWm == null ? null : fieldView(sLastWm, "mBackgroundView");
        if (panel != null) {
            onViewThread(panel, new Runnable() {
                @Override
                public void run() {
                    panel.setBackground(new ColorDrawable(0xFFFF0000));
                    HyperHand.log("probe: background-panel painted red, " + panel.getWidth() + "x"
                            + panel.getHeight() + " shown=" + panel.isShown());
                }
            });
        } else {
            HyperHand.log("probe: background-panel not captured");
        }
        final View ov = sLastOverlay;
        if (ov != null) {
            onViewThread(ov, new Runnable() {
                @Override
                public void run() {
                    ov.setBackground(new ColorDrawable(0xFF00FF00));
                    HyperHand.log("probe: overlay painted green, " + ov.getWidth() + "x" + ov.getHeight()
                            + " shown=" + ov.isShown());
                }
            });
        } else {
            HyperHand.log("probe: overlay not captured");
        }
    }

    /** 已在 view 的线程上则直接执行，否则 post 到 view。 */
    private static void onViewThread(View v, Runnable r) {
        Handler vh = v.getHandler();
        // Runs inline only on the view's own looper thread; otherwise View.post queues it, which
        // for an unattached view waits until it attaches.
        if (vh != null && vh.getLooper() == Looper.myLooper()) {
            r.run();
        } else {
            v.post(r);
        }
    }

    private static void restore(final View v, final boolean isPanel) {
        if (v == null) {
            return;
        }
        onViewThreadOrNow(v, new Runnable() {
            @Override
            public void run() {
                // The panel gets the manager's theme color, and 0, whether returned or
                // unobtainable, clears it; the overlay is always cleared.
                int tc = isPanel ? themeColor(sBgManager) : 0;
                v.setBackground(tc == 0 ? null : new ColorDrawable(tc));
            }
        });
    }

    /** 同 onViewThread，但 view 没有 Handler（未挂上窗口）时直接执行。 */
    private static void onViewThreadOrNow(View v, Runnable action) {
        Handler vh = v.getHandler();
        if (vh != null && vh.getLooper() == Looper.myLooper()) {
            action.run();
        } else if (vh != null) {
            v.post(action);
        } else {
            // An unattached view has no thread to wait for, so the write happens at once on the
            // caller's thread instead of being queued.
            action.run();
        }
    }

    /**
     * 反射调用面板管理器的无参 getThemeColor* 方法，取系统给面板背景的颜色；
     * 拿不到返回 0（即清空背景）。
     */
    private static int themeColor(Object bgManager) {
        if (bgManager == null) {
            return 0;
        }
        try {
            // getDeclaredMethods has no set order, so the first no-argument method whose name
            // contains getThemeColor and returns an Integer wins; only the manager's own class is
            // searched.
            for (Method m : bgManager.getClass().getDeclaredMethods()) {
                if (m.getParameterCount() != 0) {
                    continue;
                }
                String name = m.getName();
                if (name.contains("getThemeColor") || name.equals("getThemeColorForBackground")) {
                    m.setAccessible(true);
                    Object r = m.invoke(bgManager);
                    // Results that are not Integer are skipped and the search goes on.
                    if (r instanceof Integer) {
                        return (Integer) r;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    // ---- 渲染 + 缓存 ----

    private static void applyNow(final View bg, final String tag, final int lpW, final int lpH) {
        if (bg == null) {
            return;
        }
        // An unattached view has no looper to post to, so it is applied on the calling thread
        // right away.
        if (!bg.isAttachedToWindow()) {
            applyOnViewInternal(bg, tag, lpW, lpH);
            return;
        }
        onViewThread(bg, new Runnable() {
            @Override
            public void run() {
                applyOnViewInternal(bg, tag, lpW, lpH);
            }
        });
    }

    /** 按 view 尺寸（拿不到则用布局参数/屏幕宽）裁出顶部一段模糊图。 */
    private static Drawable makeDrawable(Context app, Bitmap bmp, View bg, int lpW, int lpH) {
        // Measured size first, then the layout parameters.
        int vw = bg.getWidth() > 0 ? bg.getWidth() : lpW;
        int vh = bg.getHeight() > 0 ? bg.getHeight() : lpH;
        // Only the width has a screen fallback; without a height no crop is made and the full
        // bitmap is used.
        if (vw <= 0 || vh <= 0) {
            Cfg.Screen sc = Cfg.Screen.get(app);
            if (vw <= 0) {
                vw = sc.width;
            }
        }
        if (vw > 0 && vh > 0) {
            // Example: a 1080x600 view over a 180x400 bitmap gives scale 6 and targetH 100, so the
            // top 100 rows are used; a view 2400 tall gives targetH 400, not below the height, so
            // no crop is made.
            float scale = (float) vw / bmp.getWidth();
            int targetH = Math.round(vh / scale);   // 位图坐标下的目标高度
            if (targetH > 0 && targetH < bmp.getHeight()) {
                bmp = cropTop(bmp, targetH);
            }
        }
        BitmapDrawable d = new BitmapDrawable(app.getResources(), bmp);
        // Filtering smooths the large upscale of the small bitmap.
        d.setFilterBitmap(true);
        return d;
    }

    private static Bitmap cropTop(Bitmap bmp, int targetH) {
        Bitmap c = sCropped;
        // This is a single-entry cache keyed by the target height; a new blur bitmap clears it.
        if (c != null && sCroppedH == targetH && !c.isRecycled()) {
            return c;
        }
        try {
            // Cuts the top rows out as a new bitmap; if that fails, the full bitmap is returned
            // and nothing is cached.
            c = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), targetH);
            sCropped = c;
            sCroppedH = targetH;
            return c;
        } catch (Throwable t) {
            return bmp;
        }
    }

    /** 描述背景，供日志用。 */
    private static String describeBackground(Drawable d) {
        if (d == null) {
            return "null";
        }
        if (d instanceof ColorDrawable) {
            // Eight hex digits so the alpha shows first, e.g. transparent black prints as
            // Color#00000000.
            return "Color#" + String.format("%08X", ((ColorDrawable) d).getColor());
        }
        return d.getClass().getSimpleName();
    }

    private static View fieldView(Object target, String name) {
        // Same hierarchy walk as readField, but a value that is not a View yields null; target
        // must not be null.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(target);
                return v instanceof View ? (View) v : null;
            } catch (NoSuchFieldException e) {
                continue;
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Example: wallpaper id 7, a 1080x2400 screen, radius 20 and dim 30 give 7|1080x2400|r20|d30;
     * radii or dims that round to the same integer share a key.
     */
    private static String keyOf(Context app, Cfg cfg) {
        Cfg.Screen scr = Cfg.Screen.get(app);
        // 缓存键：换壁纸/分辨率/模糊参数都会重算
        return wallpaperId(app) + "|" + scr.width + "x" + scr.height + "|r" + Math.round(cfg.blurRadiusDp)
                + "|d" + Math.round(cfg.blurDim);
    }

    private static int wallpaperId(Context app) {
        try {
            WallpaperManager wm = (WallpaperManager) app.getSystemService(Context.WALLPAPER_SERVICE);
            if (wm == null) {
                return -1;
            }
            // The id changes when the system wallpaper changes, which changes the cache key; every
            // failure yields -1 and so shares one key.
            return wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        } catch (Throwable t) {
            return -1;
        }
    }

    // ---- 壁纸模糊（后台线程）----

    private static void buildAsync(final Context ctx, final Cfg cfg, final String key) {
        // One build at a time; the flag is set on the caller's thread before the worker starts.
        if (sBuilding) {
            return;
        }
        sBuilding = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = null;
                try {
                    result = build(ctx, cfg);
                } catch (Throwable t) {
                    HyperHand.log("blur bg: build failed: " + t);
                }
                // Cleared before the null check so that a failed build can be retried by the next
                // request.
                sBuilding = false;
                if (result == null) {
                    HyperHand.log("blur bg: no wallpaper available, keep native color");
                    return;
                }
                // The bitmap is published before its key; applyOnViewInternal uses it only when
                // both match.
                sBitmap = result;
                sBitmapKey = key;
                sCropped = null;   // 旧图的裁剪不再算我们的，新图按需重裁
                Object wm = sLastWm;
                if (wm != null) {
                    // Re-applies to the panel, then restarts an overlay round, which sets
                    // sOverlayTransparent again and re-arms the 400 ms fallback.
                    apply(wm);
                }
                View ov = sLastOverlay;
                if (ov != null) {
                    applyToOverlay(ov, sLastOverlayTag, sLastLpW, sLastLpH);
                }
            }
        }, "HyperHand-blur");
        // Lowest priority keeps the blur work from competing with UI threads.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** 壁纸 → 缩小渲染（centerCrop）→ 盒式模糊 → 压暗。 */
    private static Bitmap build(Context ctx, Cfg cfg) {
        Drawable wallpaper = loadWallpaper(ctx);
        if (wallpaper == null) {
            return null;
        }
        Cfg.Screen scr = Cfg.Screen.get(ctx);
        // 渲到按屏幕比例缩小的位图：更快、更糊
        int outW = Math.max(96, scr.width / 6);
        int outH = Math.max(96, Math.round(scr.height * (float) outW / scr.width));
        Bitmap bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        try {
            Canvas c = new Canvas(bmp);
            // Drawables without an intrinsic size are drawn at output size.
            int iw = wallpaper.getIntrinsicWidth() > 0 ? wallpaper.getIntrinsicWidth() : outW;
            int ih = wallpaper.getIntrinsicHeight() > 0 ? wallpaper.getIntrinsicHeight() : outH;
            // 铺满（centerCrop）
            float scale = Math.max((float) outW / iw, (float) outH / ih);
            float dx = (outW - iw * scale) / 2f;
            float dy = (outH - ih * scale) / 2f;
            c.save();
            c.translate(dx, dy);
            c.scale(scale, scale);
            wallpaper.setBounds(0, 0, iw, ih);
            wallpaper.draw(c);
            c.restore();
        } catch (Throwable t) {
            HyperHand.log("blur bg: rasterize failed: " + t);
            // The partly drawn bitmap is freed on failure.
            bmp.recycle();
            return null;
        }
        // Pixels are copied to an int array and the source recycled; blur and dim work on the
        // array, and a fresh bitmap is made at the end.
        int[] px = new int[outW * outH];
        bmp.getPixels(px, 0, outW, 0, 0, outW, outH);
        bmp.recycle();

        // 模糊半径：dp -> 缩放后位图的像素半径
        float scaleToScreen = outW / (float) scr.width;
        // Example: 20 dp at density 3 on a 1080-wide screen scales by 180/1080, giving r 10; at
        // least 1, then capped at half the shorter side, 90 here.
        int r = Math.max(1, Math.round(cfg.blurRadiusDp * scr.density * scaleToScreen));
        int maxR = Math.min(outW, outH) / 2;
        r = Math.min(r, maxR);
        if (r > 0) {
            boxBlur(px, outW, outH, r, 3);
        }

        // 压暗：按百分比降低 RGB，最多压暗 95%
        if (cfg.blurDim > 0f) {
            // Dim 30 keeps 0.7 of each channel, so 200 becomes 140; a dim of 95 or more is capped
            // to keep 0.05. Alpha is left unchanged.
            float keep = 1f - Math.min(0.95f, cfg.blurDim / 100f);
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                int a = p >>> 24;
                int rr = (int) (((p >> 16) & 0xFF) * keep);
                int gg = (int) (((p >> 8) & 0xFF) * keep);
                int bb = (int) ((p & 0xFF) * keep);
                px[i] = (a << 24) | (rr << 16) | (gg << 8) | bb;

            }
        }

        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, outW, 0, 0, outW, outH);
        int mean = meanColor(out);
        HyperHand.log("blur bg built: " + outW + "x" + outH
                + " radiusPx=" + r + " dim=" + Math.round(cfg.blurDim)
                + "% mean=#" + String.format("%06X", mean));
        return out;
    }

    private static Drawable loadWallpaper(Context ctx) {
        try {
            WallpaperManager wm = (WallpaperManager) ctx.getSystemService(Context.WALLPAPER_SERVICE);
            if (wm == null) {
                return null;
            }
            // Falls back to the built-in wallpaper when the current one is unavailable; any
            // exception is logged and gives null, and build then returns null.
            Drawable d = wm.getDrawable();
            if (d != null) {
                return d;
            }
            return wm.getBuiltInDrawable();  // 拿不到当前壁纸时退回内置壁纸
        } catch (Throwable t) {
            HyperHand.log("blur bg: read wallpaper failed: " + t);
            return null;
        }
    }

    /** 多次水平 + 垂直盒式模糊，近似高斯模糊；结果写回 px。 */
    private static void boxBlur(int[] px, int w, int h, int r, int passes) {
        // Each pass blurs horizontally from px into tmp and vertically back into px, so the result
        // always ends in px; tmp is reused across passes.
        int[] tmp = new int[px.length];
        for (int p = 0; p < passes; p++) {
            blurHorizontal(px, tmp, w, h, r);
            blurVertical(tmp, px, w, h, r);
        }
    }

    private static void blurHorizontal(int[] in, int[] out, int w, int h, int r) {
        // The window holds 2r+1 pixels, so r 10 averages 21.
        int div = r * 2 + 1;
        for (int y = 0; y < h; y++) {
            int ri = y * w;
            int tr = 0, tg = 0, tb = 0, ta = 0;
            // Primes the running sums for x = 0; indices outside the row are clamped, so edge
            // pixels repeat.
            for (int x = -r; x <= r; x++) {
                int p = in[ri + clamp(x, 0, w - 1)];
                ta += p >>> 24;
                tr += (p >> 16) & 0xFF;
                tg += (p >> 8) & 0xFF;
                tb += p & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                // Each channel average is truncated by integer division; sums stay at most 255
                // times the window size, well inside int.
                out[ri + x] = ((ta / div) << 24) | ((tr / div) << 16) | ((tg / div) << 8) | (tb / div);
                // Slides the window: drops the pixel leaving on the left and adds the one entering
                // on the right.
                int pL = in[ri + clamp(x - r, 0, w - 1)];
                int pR = in[ri + clamp(x + r + 1, 0, w - 1)];
                ta += (pR >>> 24) - (pL >>> 24);
                tr += ((pR >> 16) & 0xFF) - ((pL >> 16) & 0xFF);
                tg += ((pR >> 8) & 0xFF) - ((pL >> 8) & 0xFF);
                tb += (pR & 0xFF) - (pL & 0xFF);
            }
        }
    }

    private static void blurVertical(int[] in, int[] out, int w, int h, int r) {
        int div = r * 2 + 1;
        for (int x = 0; x < w; x++) {
            // ti is the row offset of y, advanced by w each step, so the column is walked top to
            // bottom.
            int ti = 0;
            int tr = 0, tg = 0, tb = 0, ta = 0;
            for (int y = -r; y <= r; y++) {
                int p = in[clamp(y, 0, h - 1) * w + x];
                ta += p >>> 24;
                tr += (p >> 16) & 0xFF;
                tg += (p >> 8) & 0xFF;
                tb += p & 0xFF;
            }
            for (int y = 0; y < h; y++) {
                out[ti + x] = ((ta / div) << 24) | ((tr / div) << 16) | ((tg / div) << 8) | (tb / div);
                // Same sliding update as the horizontal pass, but along the column.
                int pT = in[clamp(y - r, 0, h - 1) * w + x];
                int pB = in[clamp(y + r + 1, 0, h - 1) * w + x];
                ta += (pB >>> 24) - (pT >>> 24);
                tr += ((pB >> 16) & 0xFF) - ((pT >> 16) & 0xFF);
                tg += ((pB >> 8) & 0xFF) - ((pT >> 8) & 0xFF);
                tb += (pB & 0xFF) - (pT & 0xFF);
                ti += w;
            }
        }
    }

    /** 每 8 像素取样求平均 RGB，供日志用。 */
    private static int meanColor(Bitmap bmp) {
        try {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            long r = 0, g = 0, b = 0;
            int n = 0;
            // Samples every 8th pixel in both directions: a 180x400 bitmap gives 23 by 50, 1150
            // samples; long sums keep large bitmaps from overflowing.
            int step = 8;
            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    int p = bmp.getPixel(x, y);
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
            }
            if (n == 0) {
                return 0;
            }
            // Returns RGB without alpha, matching the %06X format in the logs.
            return ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Inclusive bounds; the blur passes use it to repeat edge pixels.
     */
    private static int clamp(int v, int lo, int hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }
}
