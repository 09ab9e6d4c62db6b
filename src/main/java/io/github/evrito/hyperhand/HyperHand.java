/*
 * Adds to the Android one-handed mode: it starts one-handed mode from a swipe that begins in a
 * bottom trigger zone, and it keeps the notification shade and control center from opening during
 * that swipe. The framework calls onPackageLoaded for each package, and this sends the work to the
 * SystemUI, launcher or system_server hooks. In SystemUI, onMonitorEvent watches the one-handed
 * touch handler's input, feeds the shared Recognizer, and calls decide, which starts one-handed
 * mode through the captured controller or a Secure setting. The shade hooks read the same
 * sTracking/sDownTime state to swallow or block expansion. A broadcast receiver writes config keys
 * into Settings.Global and runs debug actions. In debug mode, gesture results and down positions
 * are written back to Settings.Global.
 */
package io.github.evrito.hyperhand;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import io.github.evrito.hyperhand.smartkey.hook.KeyHookEntry;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The static fields below belong to each process that loads the module. The launcher-side fields
 * (sLauncherZoneDown, sLauncherZoneDownAt) are therefore never read by the SystemUI hooks, and the
 * SystemUI gesture state is never read in the launcher.
 */
public class HyperHand extends XposedModule {

    static final String TAG = "HyperHand";

    /* ---------- class names ---------- */
    static final String CLS_CTRL = "com.android.wm.shell.onehanded.OneHandedController";
    /**
     * hooks.findClass looks up each of these names in the package's class loader. When a class is
     * missing, its hook block logs "not found" and skips that feature.
     */
    static final String CLS_TOUCH = "com.android.wm.shell.onehanded.OneHandedTouchHandler";
    static final String CLS_BG_WINDOW = "com.android.wm.shell.onehanded.BackgroundWindowManager";
    static final String CLS_TUTORIAL = "com.android.wm.shell.onehanded.OneHandedTutorialHandler";
    static final String CLS_LAUNCHER_PROXY = "com.android.systemui.recents.LauncherProxyService$1";
    static final String CLS_PANEL_VC = "com.android.systemui.shade.NotificationPanelViewController";
    static final String CLS_SB_STATE = "com.android.systemui.statusbar.StatusBarStateControllerImpl";
    static final String CLS_CC_IMPL = "com.miui.systemui.controlcenter.ControlCenterImpl";
    static final String CLS_CC_HANDLER = "com.miui.systemui.controlcenter.container.ControlCenterEventHandlerImpl";
    static final String CLS_STATUS_BAR_SWIPE = "com.miui.home.launcher.uioverrides.StatusBarSwipeController";

    /**
     * hookLauncher tries the MIUI wrapper first and falls back to this plain wrapper only when the
     * MIUI one is absent.
     */
    static final String CLS_SYSUI_PROXY_WRAPPER = "com.miui.home.recents.SystemUiProxyWrapper";
    static final String CLS_SYSUI_PROXY_WRAPPER_MIUI = "com.miui.home.recents.MiuiSystemUiProxyWrapper";
    static final String PKG_SYSUI = "com.android.systemui";
    static final String PKG_LAUNCHER = "com.miui.home";
    static final String CLS_NAV = "com.miui.home.recents.NavStubView";
    /**
     * The action that the config receiver's IntentFilter matches. The receiver also requires the
     * sender to hold PERMISSION_SET.
     */
    static final String ACTION_SET = "io.github.evrito.hyperhand.action.SET";
    /** Only senders holding this signature permission (HyperHand's app) are heard. */
    static final String PERMISSION_SET = "io.github.evrito.hyperhand.permission.SET";

    /** LauncherProxyService$1#onTransact 中桌面转发状态栏触摸的事务号。 */
    static final int TX_ON_STATUS_BAR_MOTION_EVENT = 10;

    /* ---------- runtime state ---------- */
    private static volatile Object sController;
    /**
     * Static copy of the instance's Hooks, so that static paths such as startOneHanded and
     * stopOneHanded can make reflective calls. The most recently constructed module instance wins.
     */
    private static volatile Hooks sHooks;

    /**
     * Uptime of the tracked ACTION_DOWN, in the MotionEvent event-time base. That base is the same
     * clock as SystemClock.uptimeMillis, so isZoneGesture and the shade guard can compare the two
     * directly.
     */
    private static long sDownTime;
    /**
     * True only between an in-zone DOWN that passes all checks and the matching UP or CANCEL, or
     * until a second pointer appears. The shade hooks read it to know that a zone gesture owns the
     * touch.
     */
    private static boolean sTracking;
    /**
     * Set once decide fires, so that later MOVE and UP events in the same gesture cannot trigger
     * again.
     */
    private static boolean sTriggered;
    /**
     * Uptime of the last trigger. It drives the cooldown veto in decide and the 1800 ms grace
     * period in isOneHandedActive.
     */
    private static long sLastTriggerAt;
    /**
     * Launcher process only: true after a DOWN inside the trigger zone. It is cleared by the next
     * out-of-zone DOWN or by a forwarded UP/CANCEL.
     */
    private static volatile boolean sLauncherZoneDown;
    private static volatile long sLauncherZoneDownAt;

    /** publish() 的节流时刻。 */
    private static volatile long sLastPublishAt;
    /** publishDownGap() 的节流时刻。 */
    private static volatile long sLastDownPubAt;
    /**
     * Throttle stamps for log lines: swallow logs are limited to one per 800 ms and shade-intent
     * logs to one per 500 ms.
     */
    private static volatile long sLastSwallowLogAt;
    private static volatile long sLastShadeLogAt;
    /** 本次按下时单手模式是否视为已生效（见 isOneHandedActive）。 */
    private static boolean sOhActiveAtDown;
    /** SystemUI 配置广播接收器是否已注册。 */
    private static volatile boolean sReceiverRegistered;
    /** 最近一次下拉通知栏 / 控制中心意图的时刻。 */
    private static volatile long sShadeIntentAt;

    /**
     * A single recognizer shared by every gesture. begin on DOWN, add on each MOVE sample and
     * finish in decide mean that only one gesture can be tracked at a time.
     */
    private static final Recognizer sRec = new Recognizer();

    private final Hooks hooks = new Hooks(this);

    /**
     * The framework creates the module instance. Publishing its Hooks here lets static code reach
     * it before any package is loaded.
     */
    public HyperHand() {
        sHooks = hooks;
    }

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        Log.i(TAG, "module loaded: " + getFrameworkName() + " " + getFrameworkVersion()
                + " (api " + getApiVersion() + "), process=" + param.getProcessName());
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        // Only the SystemUI, launcher and "system" (system_server) packages get hooks. Any other
        // package that loads the module is ignored.
        String pkg = param.getPackageName();
        if (PKG_SYSUI.equals(pkg)) {
            hookSystemUi(param.getDefaultClassLoader());
        } else if (PKG_LAUNCHER.equals(pkg)) {
            hookLauncher(param.getDefaultClassLoader());
        } else if ("system".equals(pkg)) {  // system_server：智能按键
            new KeyHookEntry(this).install(param.getDefaultClassLoader());
        }
    }

    /* ---------- SystemUI hooks ---------- */

    private void hookSystemUi(ClassLoader cl) {
        // Each hook group below has its own try/catch, so one missing or changed class does not
        // stop the others from installing.
        log("attached to SystemUI");

        // 捕获 OneHandedController 实例。
        try {
            // The captured controller is the preferred target for startOneHanded and
            // stopOneHanded. If a second controller is constructed, it replaces the first.
            Class<?> ctrl = hooks.findClass(CLS_CTRL, cl);
            if (ctrl != null) {
                hooks.hookConstructors(ctrl, Hooks.after(new Hooks.After() {
                    @Override
                    public void run(XposedInterface.Chain chain, Object result) {
                        sController = chain.getThisObject();
                        log("OneHandedController captured");
                    }
                }));
            } else {
                log("OneHandedController class not found");
            }
        } catch (Throwable t) {
            log("hook OneHandedController failed: " + t);
        }

        // 监听 OneHandedTouchHandler#onInputEvent，只观察、不消费。
        try {
            Class<?> th = hooks.findClass(CLS_TOUCH, cl);
            if (th != null) {
                // A before-hook that only observes: it always returns PROCEED, so the touch
                // handler still gets every event. Exceptions are logged and swallowed so that they
                // never break SystemUI input.
                int n = hooks.hookMethods(th, "onInputEvent", Hooks.before(new Hooks.Before() {
                    @Override
                    public Object run(XposedInterface.Chain chain) {
                        try {
                            List<Object> args = chain.getArgs();
                            // Only single-MotionEvent overloads are passed to the recognizer.
                            // Other overloads are skipped.
                            if (args.size() == 1 && args.get(0) instanceof MotionEvent) {
                                onMonitorEvent(chain.getThisObject(), (MotionEvent) args.get(0));
                            }
                        } catch (Throwable t) {
                            log("monitor handler error: " + t);
                        }
                        return Hooks.PROCEED;
                    }
                }));
                log("OneHandedTouchHandler hooked (" + n + ")");
            } else {
                log("OneHandedTouchHandler class not found");
            }
        } catch (Throwable t) {
            log("hook OneHandedTouchHandler failed: " + t);
        }

        // 下拉通知栏 / 控制中心意图跟踪，热区手势期间拦截展开。
        hookShadeSignals(cl);

        // 单手背景层改色。
        hookBackground(cl);

        // 动画钩子。
        try {
            // An animation hook failure is logged and does not prevent the receiver registration
            // and heartbeat that follow.
            AnimCtl.hook(cl, hooks);
        } catch (Throwable t) {
            log("hook anim failed: " + t);
        }

        // 延迟注册配置接收器、写存活心跳。
        registerReceiverLater();
        markAliveLater();
    }

    /** 延迟写入存活心跳；拿不到 Context 时最多重试 8 次。 */
    private static void markAliveLater() {
        // A main-looper Handler, so the retries run on SystemUI's main thread after the
        // application context is expected to exist.
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            // The first try runs at 900 ms, followed by up to 8 retries 700 ms apart (about 6.5 s
            // in all). If the context is still null after the last retry, nothing is written and
            // nothing is logged.
            int tries = 0;
            @Override
            public void run() {
                try {
                    Context ctx = Hooks.currentApplication();
                    if (ctx == null && tries++ < 8) { h.postDelayed(this, 700); return; }
                    if (ctx != null) {
                        Cfg.markAlive(ctx);
                        log("heartbeat: " + ctx.getPackageName());
                    }
                } catch (Throwable r) {
                    log("heartbeat failed: " + r);
                }
            }
        }, 900);
    }

    /** 延迟注册配置广播接收器并预热 BlurBg；拿不到 Context 时持续重试。 */
    private static void registerReceiverLater() {
        // Unlike the heartbeat, this retries every 800 ms with no limit until a context is
        // available. The first try is at 600 ms.
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Context ctx = Hooks.currentApplication();
                    if (ctx == null) { h.postDelayed(this, 800); return; }
                    // This is harmless to repeat, because ensureConfigReceiver keeps its own
                    // registration flag. onMonitorEvent also calls it on each touch, so whichever
                    // runs first registers the receiver.
                    ensureConfigReceiver(ctx);
                    BlurBg.warmUp(ctx);
                } catch (Throwable r) {
                    log("register config receiver (early) failed: " + r);
                }
            }
        }, 600);
    }

    /**
     * 单手背景层改色。
     * BackgroundWindowManager 显示 / 初始化 / 主题更新后涂背景；另挂 SurfaceControlViewHost#setView、
     * View#setBackgroundDrawable、WindowManagerGlobal#addView 与 OneHandedTutorialHandler 的辅助钩子。
     * 详见 BlurBg。
     */
    private void hookBackground(ClassLoader cl) {
        // 背景层显示 / 初始化 / 主题更新后涂背景。
        try {
            // Returning here when the class is missing also skips the SurfaceControlViewHost,
            // View, WindowManagerGlobal and tutorial hooks further down in this method.
            Class<?> bgcls = hooks.findClass(CLS_BG_WINDOW, cl);
            if (bgcls == null) {
                log("BackgroundWindowManager class not found");
                return;
            } else {
                // One hooker is shared by the three methods below, so each one repaints the
                // background through BlurBg.apply after the original method has run.
                XposedInterface.Hooker paint = Hooks.after(
                        new Hooks.After() {
                            @Override
                            public void run(XposedInterface.Chain chain, Object result) {
                                try { BlurBg.apply(chain.getThisObject()); }
                                catch (Throwable t) { log("blur bg hook error: " + t); }
                            }
                        });
                // The three counts are added together. A total of 0 in the log means none of the
                // three method names exist on this build.
                int bn = 0;
                bn += hooks.hookMethods(bgcls, "showBackgroundLayer", paint);
                bn += hooks.hookMethods(bgcls, "initView", paint);
                bn += hooks.hookMethods(bgcls, "updateThemeOnly", paint);
                log("BackgroundWindowManager hooked (" + bn + ")");
                // 构造后把实例交给 BlurBg。
                int pn = hooks.hookConstructors(bgcls, Hooks.after(
                        new Hooks.After() {
                            @Override
                            public void run(XposedInterface.Chain chain, Object result) {
                                // The panel manager instance is given to BlurBg right after
                                // construction, before any paint hook fires. Errors here are
                                // deliberately ignored.
                                try { BlurBg.onPanelManager(chain.getThisObject()); }
                                catch (Throwable t) { /* non-fatal */ }
                            }
                        }));
                log("BackgroundWindowManager ctor hooked (" + pn + ")");
            }
        } catch (Throwable t) {
            log("hook BackgroundWindowManager failed: " + t);
        }

        // SurfaceControlViewHost#setView：把根 View 和尺寸交给 BlurBg。
        try {
            // A framework class resolved through SystemUI's class loader. The hook therefore sees
            // every setView call in this process, and BlurBg sorts out which hosts matter.
            Class<?> hostClass = hooks.findClass("android.view.SurfaceControlViewHost", cl);
            if (hostClass != null) {
                int hn = hooks.hookMethods(hostClass, "setView", Hooks.after(
                        new Hooks.After() {
                            @Override
                            public void run(XposedInterface.Chain chain, Object result) {
                                try {
                                    List<Object> args = chain.getArgs();
                                    // The hook expects setView(View, width, height). A width or
                                    // height that is not an Integer is passed as 0, and calls
                                    // whose first argument is not a View are ignored.
                                    if (args.size() >= 3) {
                                        Object root = args.get(0);
                                        if (root instanceof View) {
                                            int w = args.get(1) instanceof Integer ? (Integer) args.get(1) : 0;
                                            int h = args.get(2) instanceof Integer ? (Integer) args.get(2) : 0;
                                            BlurBg.onHostSetView(chain.getThisObject(), (View) root, w, h);
                                        }
                                    }
                                } catch (Throwable t) { /* non-fatal tap */ }
                            }
                        }));
                log("SurfaceControlViewHost#setView hooked (" + hn + ")");
            }
        } catch (Throwable t) {
            log("hook SurfaceControlViewHost failed: " + t);
        }

        // View#setBackgroundDrawable：BlurBg 要求时拦下对背景的覆盖。
        try {
            Class<?> view = hooks.findClass("android.view.View", cl);
            if (view != null) {
                // This hooks View itself, so the check runs for every setBackgroundDrawable call
                // in SystemUI. Returning null from the before-hook skips the original call and
                // leaves the current background in place.
                int gn = hooks.hookMethods(view, "setBackgroundDrawable", Hooks.before(
                        new Hooks.Before() {
                            @Override
                            public Object run(XposedInterface.Chain chain) {
                                try {
                                    List<Object> args = chain.getArgs();
                                    // A missing or non-Drawable argument is passed to BlurBg as
                                    // null, the same as an explicit call that clears the
                                    // background.
                                    Drawable d = args.size() > 0 && args.get(0) instanceof Drawable
                                            ? (Drawable) args.get(0) : null;
                                    Object thisObj = chain.getThisObject();
                                    if (thisObj instanceof View
                                            && BlurBg.blockBackgroundOverwrite((View) thisObj, d)) {
                                        return null; // 拦下
                                    }
                                } catch (Throwable t) { /* non-fatal */ }
                                return Hooks.PROCEED;
                            }
                        }));
                log("View#setBackgroundDrawable guard (" + gn + ")");
            }
        } catch (Throwable t) {
            log("hook View#setBackgroundDrawable failed: " + t);
        }

        // WindowManagerGlobal#addView：按窗口标题找到单手 overlay 根 View。
        try {
            Class<?> wmg = hooks.findClass("android.view.WindowManagerGlobal", cl);
            // Returning here also skips the OneHandedTutorialHandler hooks below.
            if (wmg == null) {
                log("WindowManagerGlobal class not found");
                return;
            } else {
                int gn = hooks.hookMethods(wmg, "addView", Hooks.after(
                        new Hooks.After() {
                            @Override
                            public void run(XposedInterface.Chain chain, Object result) {
                                try {
                                    List<Object> args = chain.getArgs();
                                    // addView(View view, LayoutParams params, ...)
                                    if (args.size() >= 2) {
                                        Object view = args.get(0);
                                        Object paObj = args.get(1);
                                        if (view instanceof View && paObj instanceof WindowManager.LayoutParams) {
                                            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) paObj;
                                            CharSequence title = lp.getTitle();
                                            if (title != null) {
                                                String t = title.toString();
                                                // Lowercasing with Locale.US keeps the matching
                                                // independent of the device language. For example,
                                                // under a Turkish locale "I" would not become "i".
                                                String tl = t.toLowerCase(java.util.Locale.US);
                                                // Example: the title "OneHandedOverlay" lowercases
                                                // to "onehandedoverlay". It matches "onehand", so
                                                // BlurBg gets the view, and it contains "overlay",
                                                // so TopShade attaches too. A title like
                                                // "one-handed-bg" only reaches BlurBg.
                                                if (tl.contains("one-hand") || tl.contains("onehand")) {
                                                    log("blur bg: overlay window added: " + t);
                                                    BlurBg.applyToOverlay((View) view, t, lp.width, lp.height);
                                                    // 标题含 overlay 的窗口才挂顶栏。
                                                    if (tl.contains("overlay")) TopShade.attach((View) view);
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    log("window add hook error: " + t);
                                }
                            }
                        }));
                log("WindowManagerGlobal#addView hooked (" + gn + ")");
            }
        } catch (Throwable t) {
            log("hook WindowManagerGlobal failed: " + t);
        }

        // OneHandedTutorialHandler 改背景色后：记录一次诊断信息并刷新 overlay。
        try {
            Class<?> tutorial = hooks.findClass(CLS_TUTORIAL, cl);
            if (tutorial != null) {
                // One probe is shared by four tutorial methods. After each one, BlurBg logs its
                // one-time dump and refreshes the overlay, so the tutorial's own color changes are
                // painted over again.
                XposedInterface.Hooker probe = Hooks.after(
                        new Hooks.After() {
                            @Override
                            public void run(XposedInterface.Chain chain, Object result) {
                                try {
                                    BlurBg.dumpTutorialOnce(chain.getThisObject());
                                    BlurBg.refreshOverlay();
                                } catch (Throwable t) { /* non-fatal tap */ }
                            }
                        });
                int tn = 0;
                tn += hooks.hookMethods(tutorial, "fillBackgroundColor", probe);
                tn += hooks.hookMethods(tutorial, "updateThemeColor", probe);
                tn += hooks.hookMethods(tutorial, "onAnimationUpdate", probe);
                tn += hooks.hookMethods(tutorial, "createViewAndAttachToWindow", probe);
                log("OneHandedTutorialHandler color hooks (" + tn + ")");
            } else {
                log("OneHandedTutorialHandler class not found");
            }
        } catch (Throwable t) {
            log("hook OneHandedTutorialHandler failed: " + t);
        }
    }

    /**
     * 跟踪下拉通知栏 / 控制中心的意图，热区手势期间拦截展开。
     * 1. LauncherProxyService$1#onTransact：桌面转发的状态栏触摸。
     * 2. NotificationPanelViewController / ControlCenterImpl 的展开入口。
     * 3. StatusBarStateControllerImpl#setState：状态切换后发 panel_settled 给 {@link TopShade}。
     */
    private void hookShadeSignals(ClassLoader cl) {
        try {
            Class<?> inner = hooks.findClass(CLS_LAUNCHER_PROXY, cl);
            if (inner != null) {
                // Hooks the launcher proxy binder's onTransact(code, data, reply, flags). Only
                // transaction 10, the status-bar motion forward, is examined, and every other
                // transaction proceeds untouched.
                int n = hooks.hookMethods(inner, "onTransact", Hooks.before(new Hooks.Before() {
                    @Override
                    public Object run(XposedInterface.Chain chain) {
                        try {
                            List<Object> args = chain.getArgs();
                            if (args.size() == 4
                                    && args.get(0) instanceof Integer
                                    && (Integer) args.get(0) == TX_ON_STATUS_BAR_MOTION_EVENT) {
                                Context ctx = Hooks.currentApplication();
                                Cfg cfg = ctx == null ? null : Cfg.get(ctx);
                                // While a zone gesture is tracked and no more than 2500 ms have
                                // passed since its DOWN, returning TRUE ends the transaction
                                // without running the original. The forwarded status-bar touch
                                // never reaches the shade.
                                if (cfg != null && cfg.enabled && cfg.claimZone
                                        && sTracking
                                        && SystemClock.uptimeMillis() - sDownTime < 2500) {
                                    if (cfg.debug) {
                                        log("swallowed launcher shade forward (zone " + (sTriggered ? "after trigger" : "owned") + ")");
                                    }
                                    return Boolean.TRUE;
                                }
                                // A forward that was not swallowed counts as a shade intent. This
                                // lets decide's shade guard veto a trigger if the user was
                                // actually pulling down the shade.
                                markShadeIntent("launcher_forward");
                            }
                        } catch (Throwable t) { /* non-fatal */ }
                        return Hooks.PROCEED;
                    }
                }));
                log("LauncherProxyService$1 hooked (shade guard, " + n + ")");
            } else {
                log("LauncherProxyService$1 class not found");
            }
        } catch (Throwable t) {
            log("hook launcher proxy failed: " + t);
        }

        try {
            Class<?> panel = hooks.findClass(CLS_PANEL_VC, cl);
            if (panel != null) {
                int sn = 0;
                // startInputFocusTransfer*：只记录下拉意图。
                for (Method m : panel.getDeclaredMethods()) {
                    if (m.getName().startsWith("startInputFocusTransfer")) {
                        hooks.hook(m, Hooks.before(new Hooks.Before() {
                            @Override
                            public Object run(XposedInterface.Chain chain) {
                                markShadeIntent("shade_transfer");
                                return Hooks.PROCEED;  // 只记录，不拦截
                            }
                        }));
                        sn++;
                    }
                }
                // 展开入口：热区手势期间拦截，否则记录意图并通知 TopShade。
                int en = 0;
                String[] entries = {
                                "expand",
                                "expandToNotifications",
                                "expandToQs"};
                for (String entry : entries) {
                    en += hooks.hookMethods(panel, entry, Hooks.before(new Hooks.Before() {
                        @Override
                        public Object run(XposedInterface.Chain chain) {
                            // Returning null skips expand. blockShadeByZoneGesture answers true
                            // only for void methods, so null is a valid result here.
                            if (blockShadeByZoneGesture(chain, "notification_shade")) return null;
                            markShadeIntent("shade_expand");
                            // 记下面板对象供 TopShade 使用。
                            TopShade.rememberPanel(chain.getThisObject());
                            TopShade.onShadeExpanded("notification_shade");
                            return Hooks.PROCEED;
                        }
                    }));
                }
                log("NotificationPanelViewController hooked (shade guard, " + sn + "; expand entry, " + en + ")");
            } else {
                log("NotificationPanelViewController class not found");
            }
        } catch (Throwable t) {
            log("hook panel controller failed: " + t);
        }

        try {
            Class<?> cc = hooks.findClass(CLS_CC_IMPL, cl);
            if (cc != null) {
                // 构造后记下控制中心实例。
                hooks.hookConstructors(cc, Hooks.after(
                        new Hooks.After() {
                            @Override
                            public void run(XposedInterface.Chain chain, Object result) {
                                // The control center instance is remembered as soon as it is
                                // built, so TopShade has it even before the first expand call.
                                TopShade.rememberControlCenter(chain.getThisObject());
                            }
                        }));
                int cn = hooks.hookMethods(cc, "expand", Hooks.before(new Hooks.Before() {
                    @Override
                    public Object run(XposedInterface.Chain chain) {
                        // Uses the same zone-gesture block as the notification panel. A blocked
                        // expand returns before the intent is marked or TopShade is told.
                        if (blockShadeByZoneGesture(chain, "control_center")) return null;
                        markShadeIntent("control_center_expand");
                        TopShade.rememberControlCenter(chain.getThisObject());
                        TopShade.onShadeExpanded("control_center");
                        return Hooks.PROCEED;
                    }
                }));
                log("ControlCenterImpl hooked (expand entry, " + cn + ")");
            } else {
                log("ControlCenterImpl class not found");
            }
        } catch (Throwable t) {
            log("hook control center impl failed: " + t);
        }

        try {
            Class<?> ccHandler = hooks.findClass(CLS_CC_HANDLER, cl);
            if (ccHandler != null) {
                int cn = hooks.hookMethods(ccHandler, "handleExpandEvent", Hooks.before(new Hooks.Before() {
                    @Override
                    public Object run(XposedInterface.Chain chain) {
                        // Each expand event marks a shade intent, whatever its action, before the
                        // UP check. This hook never blocks.
                        markShadeIntent("control_center");
                        try {
                            List<Object> args = chain.getArgs();
                            if (args.size() >= 1 && args.get(0) instanceof MotionEvent
                                    && ((MotionEvent) args.get(0)).getActionMasked() == MotionEvent.ACTION_UP) {
                                // 抬手时让 TopShade 准备确认。
                                TopShade.armConfirm("control_center");
                            }
                        } catch (Throwable t) { /* non-fatal */ }
                        return Hooks.PROCEED;
                    }
                }));
                log("ControlCenterEventHandlerImpl hooked (shade guard, " + cn + ")");
            } else {
                log("ControlCenterEventHandlerImpl class not found");
            }
        } catch (Throwable t) {
            log("hook control center failed: " + t);
        }

        // 状态栏状态切换视为面板已沉淀。
        try {
            Class<?> sbc = hooks.findClass(CLS_SB_STATE, cl);
            if (sbc != null) {
                int sn = hooks.hookMethods(sbc, "setState", Hooks.before(new Hooks.Before() {
                    @Override
                    public Object run(XposedInterface.Chain chain) {
                        try {
                            // Only an Integer state argument is recorded. The timestamp is updated
                            // on every call, so the probe output can show a recent call even when
                            // the value stayed at -1.
                            Object stateArg = chain.getArg(0);
                            if (stateArg instanceof Integer) sLastSetStateValue = (Integer) stateArg;  // 供 probe 输出
                            sLastSetStateAt = SystemClock.uptimeMillis();
                            TopShade.onShadeSettled("panel_settled");
                        } catch (Throwable t) { /* non-fatal */ }
                        return Hooks.PROCEED;
                    }
                }));
                log("StatusBarStateControllerImpl hooked (settled signal, " + sn + ")");
            } else {
                log("StatusBarStateControllerImpl class not found");
            }
        } catch (Throwable t) {
            log("hook status bar state controller failed: " + t);
        }
    }

    /**
     * Blocks only while isZoneGesture holds. A non-void target returns false because the caller
     * substitutes null as the result, which a method returning a value (a primitive, for example)
     * could not use.
     */
    private static boolean blockShadeByZoneGesture(XposedInterface.Chain chain, String source) {
        if (!isZoneGesture()) return false;
        Executable method = chain.getExecutable();
        if (method instanceof Method && ((Method) method).getReturnType() != void.class) return false;
        if (sDebug) log("blocked shade expand (" + source + ", zone gesture)");
        return true;
    }

    /* setState 最近一次的值与时刻，供 probe 输出。 */
    static volatile int sLastSetStateValue = -1;
    /**
     * A value of 0 means setState has not been seen yet. The probe action prints -1 for the age in
     * that case.
     */
    static volatile long sLastSetStateAt;

    /**
     * The timestamp is updated on every call, but the debug log is limited to one line per 500 ms.
     * For example, intents at 1000, 1200 and 1600 log at 1000 and at 1600.
     */
    static void markShadeIntent(String reason) {
        sShadeIntentAt = SystemClock.uptimeMillis();
        if (sDebug && sShadeIntentAt - sLastShadeLogAt > 500) {
            sLastShadeLogAt = sShadeIntentAt;
            log("shade intent: " + reason);
        }
    }

    /** 最近一次下拉通知栏 / 控制中心意图的时刻。 */
    static long lastShadeIntentAt() {
        return sShadeIntentAt;
    }

    /**
     * Starts as true, so blockShadeByZoneGesture and markShadeIntent log until the first monitor
     * event copies cfg.debug in here.
     */
    private static volatile boolean sDebug = true;

    /**
     * Runs for each input event the one-handed touch handler sees. It reads the config on every
     * event, records whether one-handed mode was active at DOWN, starts tracking on an in-zone
     * DOWN, feeds MOVE samples to the recognizer, and decides on an early end-zone MOVE or on UP.
     * CANCEL and a second pointer reset the tracking.
     */
    private static void onMonitorEvent(Object handler, MotionEvent ev) {
        Context ctx = Hooks.currentApplication();
        if (ctx == null) return;
        // Calling this on every event costs one volatile read once the receiver is registered, and
        // it registers the receiver on the first touch if the delayed path has not run yet.
        ensureConfigReceiver(ctx);
        Cfg cfg = Cfg.get(ctx);
        sDebug = cfg.debug;
        if (!cfg.enabled || !cfg.monitorEnabled) return;

        int action = ev.getActionMasked();
        // Event time is on the uptimeMillis clock, so sDownTime can be compared with
        // SystemClock.uptimeMillis elsewhere.
        long now = ev.getEventTime();
        Cfg.Screen screen = Cfg.Screen.get(ctx);

        // 按下时记录单手模式是否视为已生效。
        if (action == MotionEvent.ACTION_DOWN) sOhActiveAtDown = isOneHandedActive(ctx);
        // 已生效时把触摸交给 TopShade 观察。
        if (sOhActiveAtDown) TopShade.observe(action, ev.getRawX(), ev.getRawY());

        if (action == MotionEvent.ACTION_DOWN) {
            // Each DOWN clears the previous gesture's flags first, so an early return below leaves
            // nothing being tracked.
            sTracking = false;
            sTriggered = false;
            // Multi-touch and landscape DOWNs are ignored outright, without the debug down-gap
            // report.
            if (ev.getPointerCount() > 1 || screen.isLandscape()) return;
            float x = ev.getX(), y = ev.getY();
            boolean inZone = screen.inTriggerZone(cfg, x, y);
            // 区内外都发布按下位置。
            publishDownGap(ctx, cfg, screen, x, y, inZone);
            if (!inZone) {
                if (cfg.debug) log(String.format(Locale.US, "DOWN outside zone x=%.0f y=%.0f zoneTop=%.0f", x, y, screen.zoneTop(cfg)));
                return;
            }
            // While one-handed mode counts as active, the gesture is not tracked. Only TopShade
            // observes it, so a second swipe cannot start one-handed mode again.
            if (sOhActiveAtDown) return; // 已生效时不跟踪
            if (isKeyguardLocked(ctx)) return;
            sTracking = true;
            sDownTime = now;
            // The recognizer is reset only for gestures that will be tracked, so rejected DOWNs
            // never disturb its samples.
            sRec.begin(now, x, y);
            if (cfg.debug) log(String.format(Locale.US,
                    "DOWN zone x=%.0f y=%.0f h=%d zonePx=%.0f mode=%d",
                    x, y, screen.height, cfg.zoneDp * screen.density, cfg.mode));
            return;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // Once decide has fired early, later moves are ignored until the next DOWN.
            if (!sTracking || sTriggered) return;
            if (ev.getPointerCount() > 1) {
                // A second pointer during MOVE stops tracking. The following UP then skips decide
                // because sTracking is false.
                sTracking = false;
                if (cfg.debug) log("SKIP(multi_touch)");
                return;
            }
            // Batched historical samples are added oldest first, ahead of the current position, so
            // the recognizer sees the whole path even when MOVE events are coalesced.
            int hs = ev.getHistorySize();
            for (int i = 0; i < hs; i++) {
                sRec.add(ev.getHistoricalEventTime(i), ev.getHistoricalX(i), ev.getHistoricalY(i));
            }
            sRec.add(now, ev.getX(), ev.getY());
            // 滑到屏幕底部区域时提前判定。
            if (cfg.endBoost && !sTriggered) {
                // Example: with height 2400 px, endZoneDp 24 and density 3, endTop = 2400 - 72 =
                // 2328. Any move with y ≥ 2328 calls decide early.
                float endTop = screen.height - cfg.endZoneDp * screen.density;
                if (ev.getY() >= endTop) {
                    // If the early check does not trigger, decide returns without publishing and
                    // sTriggered stays false, so a later move or the UP can still decide.
                    decide(handler, ctx, cfg, screen, now, true);
                }
            }
            return;
        }

        if (action == MotionEvent.ACTION_UP) {
            // The UP position is added as the last sample before deciding. If an early decide
            // already triggered, nothing more happens.
            if (sTracking && !sTriggered) {
                sRec.add(now, ev.getX(), ev.getY());
                decide(handler, ctx, cfg, screen, now, false);
            }
            sTracking = false;
            sTriggered = false;
            return;
        }

        // A second finger going down is treated like a cancel. The gesture is dropped, and in
        // debug mode a "cancel" entry is published.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (sTracking) {
                if (cfg.debug) { log("SKIP(cancel)"); publish(ctx, cfg, null, "cancel"); }
            }
            sTracking = false;
            sTriggered = false;
        }
    }

    /** 调试模式下把按下点到屏幕底的距离（dp）和调参提示写入 oh_tuner_last_down。 */
    private static void publishDownGap(Context ctx, Cfg cfg, Cfg.Screen screen, float x, float y, boolean inZone) {
        // Reports only in debug mode. The gap is measured in dp from the touch point to the bottom
        // edge of the screen.
        if (!cfg.debug) return;
        // Example: height 2400, y 2340 and density 3 give a gap of 20 dp. The 0.1 floor keeps a
        // zero density from dividing by zero.
        float gap = (screen.height - y) / Math.max(screen.density, 0.1f);
        // A negative gap (below the screen) or a gap over 150 dp is not reported, so taps higher
        // on the screen do not overwrite the last useful reading.
        if (gap < 0 || gap > 150) return; // 离底太远或在屏外——不发
        long now = SystemClock.uptimeMillis();
        // At most one report every 300 ms. The stamp is updated only when a report is actually
        // written.
        if (now - sLastDownPubAt < 300) return;
        sLastDownPubAt = now;
        try {
            // Example: a gap of 20 dp with zoneDp 16 gives need = 4, so an out-of-zone tip
            // suggests raising the height by about 4 dp. In the zone, need > -10 (within 10 dp of
            // the line) gives the on-the-border tip, and deeper touches show how far inside they
            // are.
            float need = gap - cfg.zoneDp; // <=0 区内
            String tip;
            if (inZone) {
                tip = need > -10 ? "贴着边界" : String.format(Locale.US, "深入区内 %.0f dp", -need);
            } else if (need > 0) {
                tip = String.format(Locale.US, "超出区线 %.0f dp，把高度调大约这个数", need);
            } else {
                // Here the touch is out of zone even though the gap is within the zone height, so
                // the rejection came from the horizontal limits.
                tip = "高度够，问题在水平范围（宽度占比/左右偏置）";
            }
            android.content.ContentResolver cr = ctx.getContentResolver();
            android.provider.Settings.Global.putString(cr, Cfg.K_LAST_DOWN, String.format(Locale.US,
                    "最近一次起手：距底 %.0f dp · %s\n区线 %.0f dp · %s",
                    gap, inZone ? "区内" : "区外", cfg.zoneDp, tip));
        } catch (Throwable ignored) {}
    }

    /**
     * Turns the recognizer's result into a final verdict. The shade guard and cooldown can veto a
     * hit. The outcome is logged and published, and a surviving trigger marks the gesture as
     * triggered and starts one-handed mode. Called early from MOVE and at UP.
     */
    private static void decide(Object handler, Context ctx, Cfg cfg, Cfg.Screen screen, long now, boolean early) {
        Recognizer.Result res = sRec.finish(now, cfg, screen);
        // An early miss is not published, so the debug record only shows the final decision.
        if (!res.trigger && early) return; // 提前判定未命中——留给抬手再判
        // A shade intent no more than 60 ms before the DOWN, or any time after it, vetoes the
        // trigger. Example: with DOWN at 10000, an intent at 9950 is ≥ 9940 and is vetoed, but one
        // at 9900 is not.
        if (res.trigger && cfg.shadeGuard
                && sShadeIntentAt >= sDownTime - 60) {
            res.trigger = false; res.reason = "shade";
        }
        // Example: last trigger at 5000, now 5600 and cooldownMs 1000 means 600 < 1000, so the
        // result becomes a "cooldown" skip.
        if (res.trigger && SystemClock.uptimeMillis() - sLastTriggerAt < cfg.cooldownMs) {
            res.trigger = false; res.reason = "cooldown";
        }
        if (cfg.debug) log("GESTURE mode=" + cfg.mode + (early ? " early " : " ") + res.oneLine()
                + " -> " + (res.trigger ? "TRIGGER(" + res.path + ")" : "SKIP(" + res.reason + ")"));
        publish(ctx, cfg, res, res.reason);
        if (res.trigger) {
            // sTriggered and sLastTriggerAt are set before the start call. The remaining moves are
            // then ignored, and isOneHandedActive's 1800 ms grace period begins even if the
            // setting is written late.
            sTriggered = true;
            sLastTriggerAt = SystemClock.uptimeMillis();
            startOneHanded(handler, ctx);
        }
    }

    /** 进入单手模式：优先调 OneHandedImpl#startOneHanded，失败时写激活设置。 */
    private static void startOneHanded(Object handler, Context ctx) {
        // With a null handler, only the captured sController can be used. If it is null too, the
        // code goes straight to the settings fallback.
        Object c = controller(handler);
        if (c != null) {
            Object impl = oneHandedImpl(c);
            if (impl != null) {
                try {
                    sHooks.call(impl, "startOneHanded");
                    log("startOneHanded() via " + impl.getClass().getSimpleName());
                    // A successful call returns here. A thrown call falls through to the settings
                    // write below.
                    return;
                } catch (Throwable t) {
                    log("startOneHanded() on " + impl.getClass().getSimpleName() + " failed: " + t);
                }
            } else {
                log("OneHandedImpl not resolved, falling back to activation flag");
            }
        }
        try {
            // The fallback runs when there is no controller, no usable OneHandedImpl, or the impl
            // call threw.
            Settings.Secure.putInt(ctx.getContentResolver(), "one_handed_mode_activated", 1);
            log("startOneHanded() fallback: wrote one_handed_mode_activated=1");
        } catch (Throwable t) {
            log("fallback failed: " + t);
        }
    }

    /** 退出单手模式：先调 OneHandedImpl#stopOneHanded，再试控制器的 stopOneHanded(int)，最后写设置。 */
    static void stopOneHanded() {
        // Tries three ways in order: the impl's no-arg stopOneHanded, then any one-parameter
        // stopOneHanded on the controller, then the activation setting. Each way that succeeds
        // returns before the next is tried.
        Object c = sController;
        if (c != null) {
            Object impl = oneHandedImpl(c);
            if (impl != null) {
                try {
                    sHooks.call(impl, "stopOneHanded");
                    log("stopOneHanded() via " + impl.getClass().getSimpleName());
                    return;
                } catch (Throwable t) {
                    log("stopOneHanded() on " + impl.getClass().getSimpleName() + " failed: " + t);
                }
            }
            // 退路：控制器上带一个 int 参数的 stopOneHanded
            try {
                Method m = null;
                Class<?> cc = c.getClass();
                // Searches from the concrete class up to Object and stops at the first
                // one-parameter stopOneHanded, so a subclass declaration is chosen over one in a
                // superclass. The fixed value 5 is passed as its argument.
                while (cc != null && cc != Object.class && m == null) {
                    for (Method mm : cc.getDeclaredMethods()) {
                        if (mm.getName().equals("stopOneHanded") && mm.getParameterCount() == 1) {
                            m = mm; break;
                        }
                    }
                    cc = cc.getSuperclass();
                }
                if (m != null) {
                    m.setAccessible(true);
                    m.invoke(c, 5);
                    log("stopOneHanded(int) via controller");
                    return;
                }
            } catch (Throwable t) {
                log("stopOneHanded(int) failed: " + t);
            }
        }
        try {
            // Reached when there is no controller, or when every reflective attempt failed or
            // found no method. Without a context, nothing is written.
            Context ctx = Hooks.currentApplication();
            if (ctx != null) {
                Settings.Secure.putInt(ctx.getContentResolver(), "one_handed_mode_activated", 0);
                log("stopOneHanded() fallback: wrote one_handed_mode_activated=0");
            }
        } catch (Throwable t) {
            log("stopOneHanded fallback failed: " + t);
        }
    }

    /** 从 OneHandedController 取出带无参 startOneHanded 的内部实现对象。 */
    private static Object oneHandedImpl(Object ctrl) {
        // 1) 试 asOneHanded()
        try {
            // asOneHanded's result is accepted only if its class hierarchy declares a no-arg
            // startOneHanded. Otherwise the field scan runs.
            Object impl = sHooks.call(ctrl, "asOneHanded");
            if (impl != null && hasNoArg(impl, "startOneHanded")) return impl;
        } catch (Throwable ignored) {}
        // 2) 扫类型名含 OneHandedImpl 的字段
        Class<?> c = ctrl.getClass();
        while (c != null && c != Object.class) {
            for (Field f : c.getDeclaredFields()) {
                String tn = f.getType().getName();
                if (tn.contains("OneHandedImpl")) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(ctrl);
                        if (v != null && hasNoArg(v, "startOneHanded")) return v;
                    } catch (Throwable ignored) {}
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /** 类层级中是否声明了同名无参方法。 */
    private static boolean hasNoArg(Object obj, String name) {
        // Private and package methods count too, since getDeclaredMethods is read at each level.
        // Methods declared on Object itself are not checked.
        Class<?> c = obj.getClass();
        while (c != null && c != Object.class) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) return true;
            }
            c = c.getSuperclass();
        }
        return false;
    }

    /** 解析 OneHandedController——先用 sController，退路走 handler.mTouchEventCallback。 */
    private static Object controller(Object handler) {
        // Once a controller has been captured or resolved, it is reused without reflection.
        Object current = sController;
        if (current != null) return current;
        if (handler == null) return null;
        try {
            // Only the handler's own class is searched for mTouchEventCallback. If the field is
            // missing, the exception is caught, logged, and null is returned.
            Field f = handler.getClass().getDeclaredField("mTouchEventCallback");
            f.setAccessible(true);
            Object cb = f.get(handler);
            if (cb == null) return null;
            // The first non-null field whose type is exactly the controller class is stored in
            // sController, so later calls return it at once.
            for (Field cf : cb.getClass().getDeclaredFields()) {
                if (CLS_CTRL.equals(cf.getType().getName())) {
                    cf.setAccessible(true);
                    Object c = cf.get(cb);
                    if (c != null) { sController = c; return c; }
                }
            }
            // 退路：回调的外部类引用（this$N）。
            for (Field cf : cb.getClass().getDeclaredFields()) {
                if (cf.getName().startsWith("this$")) {
                    cf.setAccessible(true);
                    Object outer = cf.get(cb);
                    if (outer != null && outer.getClass().getName().startsWith("com.android.wm.shell.onehanded")) {
                        sController = outer;
                        return outer;
                    }
                }
            }
        } catch (Throwable t) {
            log("resolve controller failed: " + t);
        }
        return null;
    }

    /** 是否正在跟踪热区手势（按下后 2.5 秒内）。 */
    static boolean isZoneGesture() {
        // Example: with DOWN at 10000, it is true at 12400 but false at 12500, even if tracking
        // never ended.
        return sTracking && (SystemClock.uptimeMillis() - sDownTime) < 2500;
    }

    /**
     * 单手模式是否视为已生效：功能未开启、已激活、或刚触发不到 1.8 秒时都返回 true。
     */
    static boolean isOneHandedActive(Context ctx) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            // A missing setting reads as 0, i.e. disabled, and counts as "active". Either way,
            // onMonitorEvent will not track new gestures.
            if (Settings.Secure.getInt(cr, "one_handed_mode_enabled", 0) != 1) return true;
            if (Settings.Secure.getInt(cr, "one_handed_mode_activated", 0) == 1) return true;
            // 刚触发时激活设置可能还没写入
            long ft = sLastTriggerAt;
            // Covers the gap between a trigger and the activation setting becoming 1. Example:
            // triggered at 20000, still active at 21799.
            if (ft > 0 && SystemClock.uptimeMillis() - ft < 1800) return true;
        } catch (Throwable ignored) {}
        // A settings read that throws is treated as not active.
        return false;
    }

    /* ---------- helpers ---------- */

    private static boolean isKeyguardLocked(Context ctx) {
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable t) {
            // If the keyguard service cannot be read, the screen is treated as unlocked and
            // tracking continues.
            return false;
        }
    }

    /**
     * Writes a debug record to Settings.Global: a wall-clock stamp, then the result summary and
     * reason text, or just the reason when res is null. The new record goes first, followed by up
     * to two earlier ones.
     */
    private static void publish(Context ctx, Cfg cfg, Recognizer.Result res, String reason) {
        if (!cfg.debug) return;
        long now = SystemClock.uptimeMillis();
        // At most one record per 200 ms. Results that arrive faster are dropped, not queued.
        if (now - sLastPublishAt < 200) return; // 节流
        sLastPublishAt = now;
        try {
            // The HH:mm:ss stamp also marks where each record starts, which the split below relies
            // on.
            String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            StringBuilder sb = new StringBuilder().append(stamp).append("  ");
            if (res != null) {
                sb.append(res.oneLine()).append("\n          → ")
                        .append(Recognizer.text(reason));
                if (res.trigger) sb.append("（路径 ").append(res.path).append('）');
            } else {
                sb.append("→ ").append(Recognizer.text(reason));
            }
            ContentResolver cr = ctx.getContentResolver();
            String last = android.provider.Settings.Global.getString(cr, Cfg.K_LAST_GESTURE);
            // 新记录在前，再保留之前最多两条。
            StringBuilder outBuf = new StringBuilder(sb);
            if (last != null && !last.isEmpty()) {
                // Splits only at a newline followed by a stamp, so each record's indented arrow
                // line stays with its record. Example: "12:00:03 a\n → x\n12:00:01 b" splits into
                // two records, and the stored text keeps at most three.
                String[] prior = last.split("\n(?=\\d{2}:\\d{2}:\\d{2})");
                int take = Math.min(2, prior.length);
                for (int i = 0; i < take; i++) outBuf.append('\n').append(prior[i]);
            }
            android.provider.Settings.Global.putString(cr, Cfg.K_LAST_GESTURE, outBuf.toString());
        } catch (Throwable ignored) {}
    }

    /** 注册一次配置广播接收器：处理调试动作，或把 extras 中的配置键写入 Settings.Global。只收持 PERMISSION_SET 的发送方。 */
    private static void ensureConfigReceiver(Context ctx) {
        // Double-checked locking on the volatile flag: the fast path skips the lock once the
        // receiver is registered, and the second check inside stops two threads from both
        // registering.
        if (sReceiverRegistered) return;
        synchronized (HyperHand.class) {
            if (sReceiverRegistered) return;
            try {
                // With no scheduler Handler, onReceive runs on the main thread. The receiver is
                // exported but only accepts senders that hold PERMISSION_SET.
                ctx.registerReceiver(new android.content.BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent intent) {
                        try {
                            ContentResolver cr = c.getContentResolver();
                            // 调试动作
                            String action = intent.getStringExtra(Cfg.K_ACTION);
                            if ("reload".equals(action)) {
                                log("debug action: reload (restart SystemUI)");
                                // The kill is posted 400 ms later, so onReceive returns before the
                                // process ends.
                                final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
                                h.postDelayed(new Runnable() {
                                    @Override public void run() { android.os.Process.killProcess(android.os.Process.myPid()); }
                                }, 400);
                                return;
                            }
                            if ("blur".equals(action)) {
                                log("debug action: blur");
                                BlurBg.forceApplyOverlay();
                                return;
                            }
                            if ("probe".equals(action)) {
                                Cfg.markAlive(c);
                                log("debug action: probe"); BlurBg.probe();
                                log("probe: panelExpanded=" + TopShade.isPanelExpanded()
                                        + " fraction=" + TopShade.panelFraction()
                                        + " cc=[" + TopShade.controlCenterState() + "]"
                                        + " setStateValue=" + sLastSetStateValue
                                        + " setStateAgo=" + (sLastSetStateAt == 0 ? -1
                                                : SystemClock.uptimeMillis() - sLastSetStateAt)
                                        + " activated=" + isOneHandedActive(c));
                                return;
                            }
                            if ("armconfirm".equals(action)) {
                                log("debug action: armconfirm"); TopShade.armConfirm("debug_confirm"); return;
                            }
                            if ("trigger".equals(action)) {
                                log("debug action: trigger");
                                // A null handler means startOneHanded only tries the captured
                                // controller before falling back to the setting.
                                startOneHanded(null, c);
                                return;
                            }
                            if ("stop".equals(action)) {
                                log("debug action: stop");
                                // This writes the activation setting directly and does not go
                                // through stopOneHanded's reflective paths.
                                Settings.Secure.putInt(cr, "one_handed_mode_activated", 0);
                                return;
                            }
                            // 手动触发顶栏。
                            if ("topshade".equals(action)) {
                                log("debug action: topshade");
                                TopShade.fireNow(c);
                                return;
                            }
                            // 其余情况：把 extras 中的配置键写入 Settings.Global。
                            int n = 0;
                            // Only keys listed in Cfg.ALL_KEYS are copied, and other extras are
                            // ignored. If a listed extra is present but is not a String, it is
                            // stored as the text "null".
                            for (String key : Cfg.ALL_KEYS) {
                                if (intent.hasExtra(key)) {
                                    Settings.Global.putString(cr, key, String.valueOf(intent.getStringExtra(key)));
                                    n++;
                                }
                            }
                            // Cfg.invalidate() runs after every key is written and before the
                            // Cfg.get(c) in the log line below.
                            Cfg.invalidate();
                            log("config applied (" + n + " keys): " + Cfg.get(c));
                            AnimCtl.onConfigChanged(c);
                        } catch (Throwable t) {
                            log("apply config failed: " + t);
                        }
                    }
                }, new IntentFilter(ACTION_SET), PERMISSION_SET, null, Context.RECEIVER_EXPORTED);
                // The flag is set only after a successful registration. If registration throws, it
                // stays false and the next call tries again.
                sReceiverRegistered = true;
                log("config receiver registered");
                // The migration runs once per process, right after the first successful
                // registration.
                Cfg.migrateIfNeeded(ctx);
            } catch (Throwable t) {
                log("register config receiver failed: " + t);
            }
        }
    }

    /* ---------- Launcher hooks ---------- */

    private void hookLauncher(ClassLoader cl) {
        // Launcher hooks take three steps: they resize the nav stub's hot space, refuse the
        // launcher's own status-bar pulldown on an in-zone DOWN, and stop forwarding status-bar
        // touches to SystemUI for a short time afterwards.
        log("attached to Launcher");

        try {
            Class<?> nav = hooks.findClass(CLS_NAV, cl);
            if (nav == null) { log("NavStubView class not found"); return; }
            else {
            int n = hooks.hookMethods(nav, "getHotSpaceHeight", Hooks.before(new Hooks.Before() {
                @Override
                public Object run(XposedInterface.Chain chain) {
                    try {
                        Context ctx = Hooks.currentApplication();
                        if (ctx == null) return Hooks.PROCEED;
                        Cfg cfg = Cfg.get(ctx);
                        if (!cfg.enabled || cfg.launcherHotDp <= 0) return Hooks.PROCEED;
                        // Returning a value from the before-hook replaces getHotSpaceHeight's
                        // result. Example: launcherHotDp 20 at density 2.75 rounds to 55 px. A
                        // value of 0 or less keeps the launcher's own height.
                        int px = Math.round(cfg.launcherHotDp * Cfg.Screen.get(ctx).density);
                        if (cfg.debug) log("getHotSpaceHeight -> " + px + "px (" + cfg.launcherHotDp + "dp)");
                        return px;
                    } catch (Throwable t) {
                        return Hooks.PROCEED;
                    }
                }
            }));
            log("NavStubView#getHotSpaceHeight hooked (" + n + ")");
            }
        } catch (Throwable t) {
            log("hook NavStubView failed: " + t);
        }

        // 1) 热区内按下时拒绝桌面的状态栏下拉拦截。
        try {
            Class<?> swipe = hooks.findClass(CLS_STATUS_BAR_SWIPE, cl);
            if (swipe != null) {
                int cn = hooks.hookMethods(swipe, "canInterceptTouch", Hooks.before(new Hooks.Before() {
                    @Override
                    public Object run(XposedInterface.Chain chain) {
                        try {
                            Context ctx = Hooks.currentApplication();
                            if (ctx == null) return Hooks.PROCEED;
                            Cfg cfg = Cfg.get(ctx);
                            if (!cfg.enabled || !cfg.claimZone) return Hooks.PROCEED;
                            List<Object> args = chain.getArgs();
                            if (args.size() != 1 || !(args.get(0) instanceof MotionEvent)) return Hooks.PROCEED;
                            MotionEvent ev = (MotionEvent) args.get(0);
                            // Zone state is only recomputed on DOWN. Any DOWN, in or out of the
                            // zone, overwrites the previous value, so an out-of-zone DOWN clears
                            // it.
                            if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) return Hooks.PROCEED;
                            Cfg.Screen screen = Cfg.Screen.get(ctx);
                            sLauncherZoneDown = screen.inTriggerZone(cfg, ev.getX(), ev.getY());
                            sLauncherZoneDownAt = SystemClock.uptimeMillis();
                            if (sLauncherZoneDown) {
                                if (cfg.debug) log(String.format(Locale.US,
                                        "launcher shade swipe declined: y=%.0f zoneTop=%.0f",
                                        ev.getY(), screen.zoneTop(cfg)));
                                // FALSE tells the launcher it cannot intercept this touch, so the
                                // zone swipe is not taken as a status-bar pulldown.
                                return Boolean.FALSE;
                            }
                        } catch (Throwable t) { /* non-fatal */ }
                        return Hooks.PROCEED;
                    }
                }));
                log("StatusBarSwipeController hooked (zone ownership, " + cn + ")");
            } else {
                log("StatusBarSwipeController class not found");
            }
        } catch (Throwable t) {
            log("hook StatusBarSwipeController failed: " + t);
        }

        // 2) 热区内按下后，2 秒内不再把状态栏触摸转给 SystemUI。
        try {
            Class<?> proxy = hooks.findClass(CLS_SYSUI_PROXY_WRAPPER_MIUI, cl);
            if (proxy == null)
                proxy = hooks.findClass(CLS_SYSUI_PROXY_WRAPPER, cl);
            if (proxy != null) {
                int pn = hooks.hookMethods(proxy, "onStatusBarMotionEvent", Hooks.before(new Hooks.Before() {
                    @Override
                    public Object run(XposedInterface.Chain chain) {
                        try {
                            if (!sLauncherZoneDown) return Hooks.PROCEED;
                            // The swallow window lasts 2000 ms from the zone DOWN. After that,
                            // forwarding resumes even if no UP was seen.
                            if (SystemClock.uptimeMillis() - sLauncherZoneDownAt > 2000) return Hooks.PROCEED;
                            List<Object> args = chain.getArgs();
                            MotionEvent ev = args.size() == 1 && args.get(0) instanceof MotionEvent
                                    ? (MotionEvent) args.get(0) : null;
                            if (ev != null && (ev.getActionMasked() == MotionEvent.ACTION_UP
                                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                                // A forwarded UP or CANCEL clears the flag, but is itself still
                                // swallowed. The events after it are forwarded again.
                                sLauncherZoneDown = false;
                            }
                            Context ctx = Hooks.currentApplication();
                            Cfg cfg = ctx == null ? null : Cfg.get(ctx);
                            if (cfg != null && cfg.debug && swallowLogAllowed()) {
                                log("swallowed launcher forward (zone owned) "
                                        + (ev == null ? "?" : ev.getActionMasked()));
                            }
                            // Returning FALSE skips the original call for every forwarded event in
                            // the window, not only DOWN.
                            return Boolean.FALSE; // 不转发给 SystemUI
                        } catch (Throwable t) {
                            return Hooks.PROCEED;
                        }
                    }
                }));
                log("SystemUiProxyWrapper#onStatusBarMotionEvent hooked (" + pn + ")");
            } else {
                log("SystemUiProxyWrapper class not found");
            }
        } catch (Throwable t) {
            log("hook SystemUiProxyWrapper failed: " + t);
        }

        // The shortcut slide hooks need a context, so they are installed later than the hooks
        // above.
        installSlideLater(cl);
        markAliveLater();
    }

    private static boolean swallowLogAllowed() {
        long now = SystemClock.uptimeMillis();
        // At most one swallow log line every 800 ms. The stamp only moves when a line is allowed.
        if (now - sLastSwallowLogAt < 800) return false;
        sLastSwallowLogAt = now;
        return true;
    }

    private void installSlideLater(final ClassLoader cl) {
        final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            // The first try is at 300 ms, then up to 12 retries 400 ms apart. After the last retry
            // without a context, the install is skipped and logged. The logged "tries" value
            // counts retries, not attempts.
            int tries = 0;
            @Override
            public void run() {
                try {
                    Context ctx = Hooks.currentApplication();
                    if (ctx == null && tries++ < 12) { h.postDelayed(this, 400); return; }
                    if (ctx == null) { log("Slide: no context after retries, skipped"); return; }
                    // Uses the module instance, its Hooks and the launcher's class loader.
                    // hookAll's return value is only logged.
                    int n = new ShortcutSlide(HyperHand.this, hooks, cl, ctx).hookAll();
                    log("Slide installed after " + tries + " tries, hooks=" + n);
                } catch (Throwable t) {
                    log("hook ShortcutSlide failed: " + t);
                }
            }
        }, 300);
    }

    /**
     * Every message goes out at info level under TAG. The callers do all debug gating, so
     * unconditional messages such as hook install results always appear.
     */
    static void log(String msg) {
        Log.i(TAG, msg);
    }
}
