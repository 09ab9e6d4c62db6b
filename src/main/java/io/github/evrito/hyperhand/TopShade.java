/*
 * Turns a downward swipe near the top of the screen during one-handed mode into opening the
 * control center or notification shade, then leaves one-handed mode. Touches arrive two ways:
 * attach installs a listener on the blurred overlay, and observe receives global touch actions and
 * sorts each gesture by where its DOWN landed. Blur-zone swipes expand the panel directly and
 * schedule a fast exit. Status-strip and app-zone swipes count only when a shade intent was
 * recorded near their DOWN; app swipes then wait until the panel or control center visibly opens.
 * All state is static and shared, the delayed exit and confirmation tasks run on the main looper,
 * and exits are throttled to one per 500 ms.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 在单手模式的模糊覆盖层上识别下滑手势, 展开控制中心或通知中心后退出单手模式.
 *
 * 另外观察全局触摸(observe)与下拉面板 / 控制中心的状态, 确认下拉栏真的打开后
 * 再退出单手模式.
 */
final class TopShade {
    private TopShade() {}

    /**
     * Runs sExitTask and sConfirmTask on the main looper; the arm methods remove any earlier
     * posting before posting again.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Weak keys let discarded overlays drop out; the membership check stops a second wrap of the
     * same view, which would make handle run twice for each event.
     */
    private static final Set<View> sAttached =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    // 入口分类(0 未知 / 1 模糊区 / 2 系统栏区 / 3 应用区), 随 DOWN 取定, 手势全程沿用.
    private static int sMode = 0;
    /**
     * DOWN position and uptime of a status-strip gesture, read on UP to get dy and to judge how
     * recent the shade intent was.
     */
    private static float sStripY = 0f;
    private static long sStripAt = 0;
    /**
     * Same pair for app-zone gestures.
     */
    private static float sAppY = 0f;
    private static long sAppAt = 0;

    private static final int MODE_NONE = 0;
    private static final int MODE_BLUR = 1;
    private static final int MODE_STRIP = 2;
    private static final int MODE_APP = 3;

    // 模糊覆盖层高度px (0 未登记), 在 attach 与 blurZoneBottom 中更新.
    private static volatile int sOverlayHeight = 0;

    // 最近登记的下拉面板, panelFraction() 读它的 mExpandedFraction.
    private static WeakReference<Object> sPanel = new WeakReference<>(null);

    // 手势意图确认: arm 后在超时内看到面板或控制中心真实展开才退出单手模式.
    private static String sConfirmWhy;
    /**
     * Zero means no confirmation is pending; otherwise it is the arm time that the 700 ms timeout
     * is measured from.
     */
    private static long sConfirmAt = 0;

    // 延迟退出: 到时由 sExitTask 调 doExit; onShadeSettled 可提前退出.
    private static String sPendingWhy;
    /**
     * sPendingAt is 0 when no exit is pending; sPendingFast marks the 120 ms path, which
     * onShadeSettled leaves alone and armExit may upgrade to but never downgrade from.
     */
    private static long sPendingAt = 0;
    private static boolean sPendingFast = false;
    /**
     * Shared by exitNow, armExit and doExit to drop a second exit within 500 ms.
     */
    private static long sLastExitAt = 0;
    /**
     * Debounce stamp for fire, separate from the exit throttle.
     */
    private static long sLastFireAt = 0;

    /**
     * With the first poll at 80 ms and then every 60 ms, about eleven checks run before the
     * timeout gives up.
     */
    private static final long CONFIRM_TIMEOUT_MS = 700;
    // 常规退出延迟, 给展开动画留出时间.
    private static final long EXIT_TIMEOUT_MS = 520;
    private static final long EXIT_FAST_MS = 120;
    /**
     * Example: if the panel settles 100 ms after the exit was armed, the exit is reposted 280 ms
     * later.
     */
    private static final long EXIT_MIN_SETTLE_MS = 380;   // settle 后距 arm 至少要等到的时长

    private static final Runnable sExitTask = new Runnable() { @Override public void run() { doExit(); } };

    /**
     * Last application context seen by observe; a fallback for armConfirm and armExit and for
     * debug checks inside the posted tasks.
     */
    private static Context sCtx;

    static void attach(View overlay) {
        if (overlay == null) return;
        synchronized (sAttached) {
            if (sAttached.contains(overlay)) return;
            sAttached.add(overlay);
        }
        // Kept so blurZoneBottom can re-read the live height once layout has run.
        sOverlay = new WeakReference<>(overlay);
        sOverlayHeight = overlay.getHeight();
        // 读出原有的触摸监听, 自己未消费的事件再交给它.
        final View.OnTouchListener prev = readListener(overlay);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A failure in handle is logged and treated as not consumed, so the previous
                // listener still receives the event.
                boolean consumed = false;
                try {
                    consumed = handle(event);
                } catch (Throwable t) {
                    HyperHand.log("top shade gesture error: " + t);
                }
                if (consumed) return true;
                // Events this code does not consume go on to the listener that was there before,
                // if any.
                return prev != null && prev.onTouch(v, event);
            }
        });
        // -1 marks an overlay that is not a ViewGroup in the log line.
        int kids = overlay instanceof ViewGroup
                ? ((ViewGroup) overlay).getChildCount() : -1;
        HyperHand.log("top shade: swipe handler attached ("
                + overlay.getClass().getName() + ", h=" + sOverlayHeight + ", children=" + kids + ")");
    }

    /**
     * Reads View's private listener holder by reflection; any failure yields null, and attach then
     * forwards nothing.
     */
    private static View.OnTouchListener readListener(View v) {
        try {
            Field li = View.class.getDeclaredField("mListenerInfo");
            li.setAccessible(true);
            Object info = li.get(v);
            if (info == null) return null;
            Field l = info.getClass().getDeclaredField("mOnTouchListener");
            l.setAccessible(true);
            return (View.OnTouchListener) l.get(info);
        } catch (Throwable ig) {
            return null;
        }
    }

    // 模糊区下边界(px): 优先用覆盖层自己的高度, 其次用已登记的高度,
    // 都没有时取屏幕高度的 45%.
    static float blurZoneBottom(Context ctx) {
        // Example: an 1800 px overlay gives 1800; with no overlay and no recorded height on a 2400
        // px screen the result is 1080.
        View ov = sOverlay.get();
        if (ov != null && ov.getHeight() > 0) {
            sOverlayHeight = ov.getHeight();
            return sOverlayHeight;
        }
        if (sOverlayHeight > 0) return sOverlayHeight;
        return Cfg.Screen.get(ctx).height * 0.45f;
    }

    // 系统栏区的高(px): 状态栏高度(取不到时按 28dp)再加 12dp 容差.
    private static float statusStripHeight(Context ctx) {
        // Example: an 84 px status bar at density 3 gives 84 + 36 = 120 px.
        Cfg.Screen s = Cfg.Screen.get(ctx);
        int h = 0;
        try {
            Resources res = ctx.getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) h = res.getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        if (h <= 0) h = Math.round(28f * s.density);
        return h + 12f * s.density;
    }

    // 系统栏区下滑阈值(px): topShadeDyDp, 至少 12dp.
    private static float barPullPx(Context ctx) {
        Cfg c = Cfg.get(ctx);
        Cfg.Screen s = Cfg.Screen.get(ctx);
        // Example: topShadeDyDp 8 at density 3 gives max(12, 8) × 3 = 36 px.
        return Math.max(12f, c.topShadeDyDp) * s.density;
    }

    // 应用区下滑阈值(px): topShadeDyDp, 至少 12dp.
    private static float appPullPx(Context ctx) {
        Cfg c = Cfg.get(ctx);
        Cfg.Screen s = Cfg.Screen.get(ctx);
        return Math.max(12f, c.topShadeDyDp) * s.density;
    }

    // 全局触摸观察: DOWN 时按起点分区, 模糊区交给 handleCore; 系统栏区与应用区
    // 在抬起/取消时按下滑距离和最近的下拉意图判定是否打开了下拉栏.
    static void observe(int action, float x, float y) {
        // Without an application context the action is dropped and sMode is left unchanged.
        Context ctx = Hooks.currentApplication();
        if (ctx == null) return;
        sCtx = ctx;
        if (action == MotionEvent.ACTION_DOWN) {
            // 入口分类: 模糊区(< 模糊下边界) → 系统栏区(≤ 模糊下边界 + statusStrip) → 应用区(< zoneTop - 8dp).
            float bottom = blurZoneBottom(ctx);
            // Example: blur bottom 900 and strip height 120 put y 500 in the blur zone, y 1000 in
            // the strip, and y 1100 in the app zone only if it lies 8 dp above zoneTop.
            Cfg.Screen s = Cfg.Screen.get(ctx);
            Cfg c = Cfg.get(ctx);
            // Reset first, so a DOWN outside every zone makes the rest of the gesture ignored.
            sMode = MODE_NONE;
            if (y < bottom) {
                sMode = MODE_BLUR;
                handleCore(ctx, action, x, y);
            } else if (y <= bottom + statusStripHeight(ctx)) {
                sMode = MODE_STRIP;
                sStripY = y;
                sStripAt = SystemClock.uptimeMillis();
            } else if (y < s.zoneTop(c) - s.density * 8f) {
                sMode = MODE_APP;
                sAppY = y;
                sAppAt = SystemClock.uptimeMillis();
            }
            return;
        }
        // 系统栏区 / 应用区不处理 MOVE, 仅在抬起时取终点判 dy.
        if (sMode == MODE_BLUR) { handleCore(ctx, action, x, y); return; }
        if (sMode == MODE_APP) {
            if (action == MotionEvent.ACTION_MOVE) return;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Reset on UP or CANCEL so stray events are ignored until the next DOWN.
                sMode = MODE_NONE;
                float dy = y - sAppY;
                boolean far = dy >= appPullPx(ctx);
                // The shade intent may be at most 100 ms older than DOWN: with DOWN at 5000, an
                // intent at 4950 passes and one at 4850 fails.
                boolean isShade = HyperHand.lastShadeIntentAt() >= sAppAt - 100;
                if (far && isShade) {
                    // App-zone swipes exit only after the panel or control center is seen opening.
                    armConfirm("app_swipe");
                } else if (Cfg.get(ctx).debug) {
                    HyperHand.log("TOP SHADE: app_swipe skip dy=" + (int) dy
                            + " need=" + (int) appPullPx(ctx) + " shade=" + isShade);
                }
                return;
            }
            return;
        }
        if (sMode != MODE_STRIP) return;
        if (action == MotionEvent.ACTION_MOVE) return;
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return;
        sMode = MODE_NONE;
        float dy = y - sStripY;
        boolean far = dy >= barPullPx(ctx);
        // Same 100 ms allowance as the app zone.
        boolean isShade = HyperHand.lastShadeIntentAt() >= sStripAt - 100;
        if (far && isShade) {
            // Strip swipes take the timed exit on the 120 ms fast path.
            onShadeGestureEnd("virtual_top", true);
        }
    }

    // 下拉栏展开: 有待确认的手势则直接确认, 否则排一次常规延迟退出.
    static void onShadeExpanded(String why) {
        if (sConfirmAt != 0) { confirmOpened("expand"); return; }
        // Normal 520 ms delay, which onShadeSettled may later shorten.
        armExit(why, /*fast*/ false);
    }

    static void onShadeGestureEnd(String why, boolean uncertain) {
        // uncertain selects the 120 ms fast delay.
        armExit(why, uncertain);
    }

    // 面板展开动画结束: 有待确认的手势则直接确认; 否则把常规延迟退出提前,
    // 但距 arm 不少于 EXIT_MIN_SETTLE_MS. why 仅用于日志.
    static void onShadeSettled(String why) {
        if (sConfirmAt != 0) { confirmOpened("settled"); return; }
        // Nothing to shorten when no exit is pending or the fast path is already armed.
        if (sPendingAt == 0 || sPendingFast) return;
        long settleLatency = SystemClock.uptimeMillis() - sPendingAt;
        long newDelay = Math.max(0L, EXIT_MIN_SETTLE_MS - settleLatency);
        if (sCtx != null && Cfg.get(sCtx).debug)
            HyperHand.log("TOP SHADE: panel settled after " + settleLatency + "ms (" + why + ")");
        // Replaces the earlier posting, so the exit runs once at the new time.
        sHandler.removeCallbacks(sExitTask);
        sHandler.postDelayed(sExitTask, newDelay);
    }

    // 登记下拉面板的引用.
    static void rememberPanel(Object panel) {
        // A null panel is ignored and the earlier one is kept.
        if (panel != null) sPanel = new WeakReference<>(panel);
    }

    // 面板的展开度(mExpandedFraction), 沿继承链查找字段; 取不到返回 -1.
    static float panelFraction() {
        Object p = sPanel.get();
        if (p == null) return -1f;
        // Walks from the concrete class up to, but not including, Object; a field that is missing
        // or not a Float sends the search one class higher.
        for (Class<?> c = p.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mExpandedFraction");
                f.setAccessible(true);
                Object v = f.get(p);
                if (v instanceof Float) return (Float) v;
            } catch (Throwable ignored) {}
        }
        return -1f;
    }

    // 展开度 >= 0.35 即算展开.
    static boolean isPanelExpanded() {
        float f = panelFraction();
        // The -1 returned when nothing is known counts as not expanded.
        return f >= 0.35f;
    }

    // 控制中心实例的登记.
    private static WeakReference<Object> sCc = new WeakReference<>(null);

    static void rememberControlCenter(Object cc) {
        if (cc != null) sCc = new WeakReference<>(cc);
    }

    // 取控制中心 getExpandedState() 所返回对象的 getValue().
    private static Object ccExpandedValue() {
        Object v = sCc.get();
        if (v == null) return null;
        try {
            // getDeclaredMethod searches only the concrete class, while getValue is looked up
            // among public methods, including inherited ones.
            Method gs = v.getClass().getDeclaredMethod("getExpandedState");
            gs.setAccessible(true);
            Object obs = gs.invoke(v);
            if (obs == null) return null;
            Method getValue = obs.getClass().getMethod("getValue");
            getValue.setAccessible(true);
            return getValue.invoke(obs);
        } catch (Throwable t) {
            return null;
        }
    }

    // 控制中心是否在展开: 布尔值直接用, 否则按名字含 EXPAND 且不含 COLLAPS 判定.
    static boolean isControlCenterExpanded() {
        Object v = ccExpandedValue();
        if (v == null) return false;
        if (v instanceof Boolean) return (boolean) v;
        // Locale.US keeps case mapping fixed; EXPANDED and EXPANDING count, while COLLAPSED and
        // COLLAPSING do not.
        String n = String.valueOf(v).toUpperCase(Locale.US);
        return n.contains("EXPAND") && !n.contains("COLLAPS");
    }

    // 诊断: 输出控制中心实例的视图状态、若干状态字段与无参 getter 的值.
    static String controlCenterState() {
        Object v = sCc.get();
        if (v == null) return "null";
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        if (v instanceof View) {
            View vv = (View) v;
            sb.append(" vis=").append(vv.getVisibility())
              .append(" h=").append(vv.getHeight())
              .append(" a=").append(String.format(Locale.US, "%.2f", vv.getAlpha()));
        }
        // 字段: 沿继承链找到第一个同名字段读值
        String[] probe = {"_expandState", "expandState", "_visibleState", "visibleState"};
        for (String n : probe) {
            for (Class<?> c = v.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(n);
                    f.setAccessible(true);
                    Object fv = f.get(v);
                    String s = String.valueOf(fv);
                    // Long values are cut to 60 characters so one state line stays readable.
                    if (s.length() > 60) s = s.substring(0, 60) + "…";
                    sb.append(" ").append(n).append("=").append(s);
                    // Stops at the first class in the chain that declares this field.
                    break;
                } catch (Throwable ignored) {}
            }
        }
        // 方法: 无参 getter 逐个读值, 结果有 getValue() 时取其值
        String[] methods = {"getExpandState", "getExpandedState", "getExpansionState",
                "getVisibleState", "getAppearState", "isExpanded"};
        for (String n : methods) {
            try {
                // Getters that are missing or throw are skipped without output.
                Method m = v.getClass().getDeclaredMethod(n);
                m.setAccessible(true);
                Object mv = m.invoke(v);
                if (mv != null) {
                    try {
                        Method gv = mv.getClass().getMethod("getValue");
                        gv.setAccessible(true);
                        mv = gv.invoke(mv);
                    } catch (Throwable ignored) {}
                }
                String out = String.valueOf(mv);
                if (out.length() > 60) out = out.substring(0, 60) + "…";
                sb.append(" ").append(n).append("()=").append(out);
            } catch (Throwable ignored) {}
        }
        sb.append(" ccExpanded=").append(isControlCenterExpanded());
        return sb.toString();
    }

    // 开始等待展开确认: 由 sConfirmTask 轮询面板展开度与控制中心状态.
    static void armConfirm(String why) {
        // Only one confirmation at a time; later arms are dropped until it confirms or times out.
        if (sConfirmAt != 0) return;
        Context ctx = Hooks.currentApplication();
        if (ctx == null) ctx = sCtx;
        if (ctx == null) return;
        Cfg c = Cfg.get(ctx);
        if (!c.enabled || !c.topShade) return;
        if (!HyperHand.isOneHandedActive(ctx)) {
            if (c.debug) HyperHand.log("TOP SHADE: " + why + " ignored (not in one-handed)");
            return;
        }
        sConfirmAt = SystemClock.uptimeMillis();
        sConfirmWhy = why;
        sHandler.removeCallbacks(sConfirmTask);
        // The first poll comes 80 ms after arming.
        sHandler.postDelayed(sConfirmTask, 80);
    }

    private static void confirmOpened(String via) {
        if (sConfirmAt == 0) return;   // 已确认过, 忽略重复调用
        String why = sConfirmWhy;
        // Cleared before exitNow so the next run of sConfirmTask returns at once.
        sConfirmAt = 0;
        sHandler.removeCallbacks(sConfirmTask);
        exitNow(why + " via " + via);
    }

    // 立即退出单手模式, 与延迟退出共用 500ms 节流.
    private static void exitNow(String why) {
        long now = SystemClock.uptimeMillis();
        // A second exit within 500 ms of the last one is dropped.
        if (sLastExitAt != 0 && now - sLastExitAt < 500) return;
        sLastExitAt = now;
        // Clears every pending exit and confirmation so no task fires again after this exit.
        sPendingAt = 0;
        sPendingFast = false;
        sConfirmAt = 0;
        sHandler.removeCallbacks(sConfirmTask);
        sHandler.removeCallbacks(sExitTask);
        HyperHand.log("TOP SHADE: shade opened via " + why + " -> exit one-handed");
        HyperHand.stopOneHanded();
    }

    private static final Runnable sConfirmTask = new Runnable() {
        @Override public void run() {
            // Returns when the confirmation was already resolved or cleared.
            if (sConfirmAt == 0) return;
            long age = SystemClock.uptimeMillis() - sConfirmAt;
            if (age > CONFIRM_TIMEOUT_MS) {
                if (sCtx != null && Cfg.get(sCtx).debug)
                    HyperHand.log("TOP SHADE: " + sConfirmWhy + " not opened, stay in one-handed");
                sConfirmAt = 0;
                return;
            }
            // 面板已开始展开
            if (panelFraction() > 0.02f) { confirmOpened("panel_visible"); return; }
            // 控制中心处于展开状态
            if (isControlCenterExpanded()) { confirmOpened("cc_expanded"); return; }
            // Polls again in 60 ms until the panel opens or the timeout passes.
            sHandler.postDelayed(this, 60);
        }
    };

    private static void armExit(String why, boolean fast) {
        Context ctx = Hooks.currentApplication();
        if (ctx == null) ctx = sCtx;
        if (ctx == null) return;
        Cfg c = Cfg.get(ctx);
        if (!c.enabled || !c.topShade) return;
        long now = SystemClock.uptimeMillis();
        // With an exit pending, only a fast request over a normal one changes it, restarting from
        // now: normal armed at 0 and fast at 200 exits at about 320.
        if (sPendingAt != 0) {
            if (fast && !sPendingFast) {
                sPendingAt = now;
                sPendingWhy = why;
                sPendingFast = true;
                sHandler.removeCallbacks(sExitTask);
                sHandler.postDelayed(sExitTask, EXIT_FAST_MS);
            }
            return;
        }
        if (!HyperHand.isOneHandedActive(ctx)) {
            if (c.debug) HyperHand.log("TOP SHADE: " + why + " ignored (not in one-handed)");
            return;
        }
        // Checked after the pending branch, so an already pending exit can still be upgraded
        // during the throttle window.
        if (sLastExitAt != 0 && now - sLastExitAt < 500) {
            if (c.debug) HyperHand.log("TOP SHADE: " + why + " ignored (throttled)");
            return;
        }
        sPendingAt = now;
        sPendingWhy = why;
        sPendingFast = fast;
        sHandler.removeCallbacks(sExitTask);
        sHandler.postDelayed(sExitTask, fast ? EXIT_FAST_MS : EXIT_TIMEOUT_MS);
    }

    private static void doExit() {
        // Returns when exitNow already cleared the pending exit.
        if (sPendingAt == 0) return;
        sPendingAt = 0;
        // Starts the 500 ms throttle window shared with exitNow and armExit.
        sLastExitAt = SystemClock.uptimeMillis();
        HyperHand.log("TOP SHADE: shade opened via " + sPendingWhy
                + (sPendingFast ? " -> exit one-handed (fast)" : " -> exit one-handed"));
        sPendingFast = false;
        HyperHand.stopOneHanded();
    }

    // 模糊区手势状态.
    private static boolean sDown = false;
    private static float sDownX, sDownY;
    private static boolean sFired = false;
    private static WeakReference<View> sOverlay = new WeakReference<>(null);

    // 单指手势: 下滑距离过阈值且横向位移不超过下滑距离的 1.6 倍时触发 fire().
    private static boolean handle(MotionEvent e) {
        Context ctx = Hooks.currentApplication();
        if (ctx == null) return false;
        int n = e.getPointerCount();
        // Multi-touch events are left to the previous listener.
        if (n > 1) return false;
        return handleCore(ctx, e.getActionMasked(), e.getRawX(), e.getRawY());
    }

    private static boolean handleCore(Context ctx, int action, float rawX, float rawY) {
        Cfg c = Cfg.get(ctx);
        // Disabling clears the gesture so a later re-enable starts clean.
        if (!c.enabled || !c.topShade) { sDown = false; sFired = false; return false; }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                sDown = false; sFired = false;
                // Outside one-handed mode sDown stays false, so the following MOVE events are
                // ignored.
                if (!HyperHand.isOneHandedActive(ctx)) return false;
                sDown = true;
                sDownX = rawX;
                sDownY = rawY;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!sDown) return false;
                if (sFired) return true; // 已触发: 继续消费剩余 MOVE 事件
                Cfg.Screen s = Cfg.Screen.get(ctx);
                float dy = rawY - sDownY;
                float adx = Math.abs(rawX - sDownX);
                // Example: topShadeDyDp 20 at density 3 needs dy ≥ 60 px; with dy 70, adx 100
                // fires (limit 112) but adx 120 does not.
                if (dy >= Math.max(6f, c.topShadeDyDp) * s.density && adx <= dy * 1.6f) {
                    sFired = true;
                    fire(ctx, c, s, sDownX);
                }
                return sFired;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP reports consumed when the gesture fired, so the previous listener never gets
                // an UP after MOVE events it did not see.
                boolean r = sFired;
                sDown = false; sFired = false;
                return r;
        }
        return false;
    }

    // 调试入口: 以屏幕水平中点发起 fire().
    static void fireNow(Context ctx) {
        try {
            Cfg c = Cfg.get(ctx);
            Cfg.Screen s = Cfg.Screen.get(ctx);
            sLastFireAt = 0; // 绕过 500ms 防抖
            fire(ctx, c, s, s.width / 2f);
        } catch (Throwable t) {
            HyperHand.log("top shade fireNow failed: " + t);
        }
    }

    // topShadeSide: 2 总是控制中心, 1 总是通知中心, 其它按起点是否在右半区决定.
    // 展开失败时直接退出单手模式, 否则排快速退出.
    private static void fire(Context ctx, Cfg c, Cfg.Screen s, float downX) {
        boolean cc;
        if (c.topShadeSide == Cfg.TOP_SIDE_CONTROL) { cc = true; }
        else { cc = (c.topShadeSide == Cfg.TOP_SIDE_NOTIFY) ? false : (downX > s.width * 0.5f); }
        long nowFire = SystemClock.uptimeMillis();
        // Checked after the side is chosen but before anything is logged or expanded.
        if (nowFire - sLastFireAt < 500) return;   // 防抖: 500ms 内不重复唤出
        sLastFireAt = nowFire;
        HyperHand.log("TOP SHADE: swipe in blur area -> open "
                + (cc ? "control center" : "notification center")
                + " then exit one-handed (dy=" + c.topShadeDyDp + "dp, x=" + (int) downX + ")");
        // If neither expand route works, one-handed mode ends at once with no delay.
        if (!expand(ctx, cc)) {
            HyperHand.log("TOP SHADE: expand failed, exit one-handed directly");
            HyperHand.stopOneHanded();
            return;
        }
        // Exits after 120 ms, and the exit goes through armExit's pending and throttle checks.
        armExit("blur_swipe", /*fast*/ true);
    }

    // 依次尝试: 1. StatusBarManager 2. IStatusBarService binder; 返回是否成功.
    private static boolean expand(Context ctx, boolean cc) {
        if (viaStatusBarManager(ctx, cc)) { HyperHand.log("TOP SHADE: expanded via StatusBarManager"); return true; }
        if (viaBinder(cc))                { HyperHand.log("TOP SHADE: expanded via IStatusBarService"); return true; }
        return false;
    }

    private static boolean viaStatusBarManager(Context ctx, boolean cc) {
        try {
            // Looks up the status bar system service by its name and uses its methods by
            // reflection.
            Object sb = ctx.getSystemService("statusbar");
            if (sb == null) return false;
            Class<?> cls = sb.getClass();
            if (cc) {
                // Tries the String overload with null, then the no-argument form, and falls back
                // to the notification panel if both fail.
                if (invoke(cls, sb, "expandSettingsPanel", new Class[]{String.class}, new Object[]{null})) return true;
                if (invoke(cls, sb, "expandSettingsPanel", new Class[]{}, new Object[]{})) return true;
            }
            return invoke(cls, sb, "expandNotificationsPanel", new Class[]{}, new Object[]{});
        } catch (Throwable t) {
            HyperHand.log("expand via StatusBarManager failed: " + t);
            return false;
        }
    }

    private static boolean viaBinder(boolean cc) {
        try {
            // Reaches the status bar binder through the hidden ServiceManager by reflection.
            Object svc = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class)
                    .invoke(null, "statusbar");
            if (svc == null) return false;
            Object sbs = Class.forName("com.android.internal.statusbar.IStatusBarService$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, svc);
            if (sbs == null) return false;
            Class<?> sc = sbs.getClass();
            // Control center tries only the String overload before falling back to notifications.
            if (cc && invoke(sc, sbs, "expandSettingsPanel", new Class[]{String.class}, new Object[]{null})) return true;
            return invoke(sc, sbs, "expandNotificationsPanel", new Class[]{}, new Object[]{});
        } catch (Throwable t) {
            HyperHand.log("expand via IStatusBarService failed: " + t);
            return false;
        }
    }

    /**
     * getMethod finds public methods, inherited ones included; a missing method, refused access or
     * an exception thrown by the target all return false.
     */
    private static boolean invoke(Class<?> cls, Object target, String name,
                                  Class<?>[] types, Object[] args) {
        try {
            Method m = cls.getMethod(name, types);
            m.setAccessible(true);
            m.invoke(target, args);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

}
