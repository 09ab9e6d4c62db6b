/*
 * Intercepts the window-manager policy's key-queueing method inside the uid-1000 process and
 * decides for each volume-key event whether to pass it on or consume it. install finds the policy
 * class through several class loaders and walks its class hierarchy. It registers onKey on every
 * same-named method that takes a KeyEvent, and only marks itself installed after at least one
 * registration succeeds. onKey passes every non-volume key through unchanged. For volume keys, it
 * follows the PoCConfig switches when any of them is on, and otherwise defers to the shared
 * SkEngine. SkEngine's ActionSink forwards media actions and volume compensation to MediaActions
 * using the current Application context.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HyperHand 智能按键：在 system_server 内 hook
 * PhoneWindowManager.interceptKeyBeforeQueueing，处理音量键。
 *
 * <p>绑定（libxposed modern）：
 * <pre>
 *   module.hook(pwmInterceptMethod)
 *         .setExceptionMode(ExceptionMode.PROTECTIVE)   // hook 自身异常不卡死 system_server
 *         .intercept(this::onKey);
 * </pre>
 *
 * <p>日志标签：HyperHandSK。
 */
public final class KeyHookEntry {

    private static final String TAG = "HyperHandSK";

    private static final String CLS_PWM =
            "com.android.server.policy.PhoneWindowManager";
    private static final String METHOD = "interceptKeyBeforeQueueing";

    /**
     * Being static, the flag is shared by every KeyHookEntry in the process, so a second instance
     * will not hook the same methods again.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    /** 单例引擎，所有按键共用。 */
    private static final SkEngine ENGINE = new SkEngine(new SkEngine.ActionSink() {
        @Override public void fire(String keyId, List<String> targetPkgs) {
            Context ctx = currentApplication();
            if (ctx != null) MediaActions.performAsync(ctx, keyId, targetPkgs);
        }
        @Override public void adjustVolume(int keyCode) {
            Context ctx = currentApplication();
            if (ctx != null) MediaActions.adjustVolumeAsync(ctx, keyCode);
        }
    });

    private final XposedModule module;

    /** 传入模块引擎句柄。 */
    public KeyHookEntry(XposedModule module) {
        this.module = module;
    }

    /**
     * 安装 hook：查找 PhoneWindowManager，沿继承链 hook 所有候选
     * interceptKeyBeforeQueueing。至少挂上一处后才标记为已安装。
     */
    public void install(ClassLoader cl) {
        Log.i(TAG, "KeyHookEntry.install called, uid=" + android.os.Process.myUid() + ", cl=" + (cl == null ? "null" : cl.getClass().getName()));

        // 只在 system_server 安装（uid=1000）
        if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
            Log.i(TAG, "not system_server (uid=" + android.os.Process.myUid() + "), skip");
            return;
        }
        if (INSTALLED.get()) {
            Log.i(TAG, "KeyHookEntry already installed, skip");
            return;
        }

        try {
            // findClassDiag returns null only after every loader has failed. Install then gives up
            // and leaves INSTALLED false.
            Class<?> pwm = findClassDiag(CLS_PWM, cl);
            if (pwm == null) {
                Log.w(TAG, "PhoneWindowManager class NOT FOUND via ALL classloaders — PoC 无法安装");
                return;
            }
            Log.i(TAG, "PWM class loaded via diag: " + pwm.getName()
                    + " loader=" + (pwm.getClassLoader() == null ? "bootstrap" : pwm.getClassLoader().getClass().getName()));

            // 走继承链：超类里声明的方法也要 hook 到。
            Class<?> target = pwm;
            int hooked = 0;
            // A method overridden at several levels of the hierarchy is hooked at each level. The
            // walk ends when the superclass is null or Object.
            while (target != null && target != Object.class) {
                Method[] declared;
                try {
                    declared = target.getDeclaredMethods();
                } catch (Throwable t) {
                    Log.w(TAG, "getDeclaredMethods failed on " + target.getName() + ": " + t);
                    target = target.getSuperclass();
                    continue;
                }
                for (Method m : declared) {
                    if (!m.getName().equals(METHOD)) continue;
                    // Overloads with the right name but no KeyEvent parameter are skipped.
                    if (!isCandidate(m)) continue;

                    Log.i(TAG, "candidate: " + m + " (return=" + m.getReturnType() + ")");
                    try {
                        // A failed registration is only logged, so the remaining overloads are
                        // still tried and only successes count toward hooked.
                        module.hook(m)
                                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                                .intercept(this::onKey);
                        hooked++;
                        Log.i(TAG, "HOOKED " + METHOD + " in " + target.getName());
                    } catch (Throwable t) {
                        Log.w(TAG, "hook " + METHOD + " failed: " + t);
                    }
                }
                target = target.getSuperclass();
            }

            if (hooked == 0) {
                Log.w(TAG, "NO " + METHOD + " hooked — 签名不匹配，需真机 dump 方法表");
                return;
            }
            // 仅在真正挂上至少一处后才加标记，失败时允许再次安装。
            INSTALLED.set(true);
            Log.i(TAG, "KeyHookEntry installed, hooked=" + hooked);
            // The probe is scheduled only after a successful install, so its timestamp signals
            // that at least one method was hooked.
            markHookProbe();
        } catch (Throwable t) {
            Log.w(TAG, "KeyHookEntry.install failed: " + t);
        }
    }

    /**
     * 候选过滤：参数列表含 KeyEvent.class 的任一方法即可，返回值不限。
     */
    private static boolean isCandidate(Method m) {
        // The return type is ignored. Parameters must be declared exactly as KeyEvent, because the
        // identity comparison does not accept subclasses.
        Class<?>[] ps = m.getParameterTypes();
        if (ps.length < 1) return false;
        boolean hasKey = false;
        for (Class<?> p : ps) {
            if (p == KeyEvent.class) {
                hasKey = true;
            }
        }
        return hasKey;
    }

    /**
     * libxposed modern intercept 回调。只处理音量键，其余按键原样放行。
     * 任一 PoC 开关打开时走 PoCConfig 路径，否则交给 SkEngine 决策。
     */
    private Object onKey(XposedInterface.Chain chain) throws Throwable {
        // The first KeyEvent argument is taken as the event. policyFlags stays 0 until a non-zero
        // Integer argument appears and is used only for logging.
        KeyEvent ev = null;
        int policyFlags = 0;
        try {
            for (Object a : chain.getArgs()) {
                if (a instanceof KeyEvent && ev == null) ev = (KeyEvent) a;
                else if (a instanceof Integer && policyFlags == 0) policyFlags = (Integer) a;
            }
        } catch (Throwable t) {
            Log.w(TAG, "onKey getArgs failed: " + t);
            // If the arguments cannot be read, the original method runs unchanged.
            return chain.proceed();
        }
        if (ev == null) return chain.proceed();

        int keyCode = ev.getKeyCode();
        boolean volKey = (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                       || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
        Context ctx = currentApplication();
        // Before an Application exists, cfg is null. The logging and PoCConfig path are then
        // skipped, and SkEngine receives a null context.
        PoCConfig cfg = ctx != null ? PoCConfig.get(ctx) : null;

        // 非音量键不处理，原样放行。
        if (!volKey) {
            return chain.proceed();
        }

        int action = ev.getAction();
        int repeat = ev.getRepeatCount();
        String act = actionName(action);

        long downTime = ev.getDownTime();
        if (cfg != null && cfg.capture) {
            Log.i(TAG, "KEY keyCode=" + keyCode
                    + " action=" + act
                    + " repeat=" + repeat
                    + " downTime=" + downTime
                    + " flags=" + policyFlags
                    + " cfg[consumeUp=" + cfg.consumeUp
                    + " consumeDown=" + cfg.consumeDown
                    + " mediaNext=" + cfg.mediaNext + "]");
        }

        // PoC 路径：按配置吞掉音量加/减，可选触发下一首。
        boolean isUp = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
        // When any of the three switches is on, SkEngine is not consulted at all. Example: with
        // only mediaNext on, the first DOWN posts a skip and the key still proceeds, so the volume
        // changes as well.
        if (cfg != null && (cfg.consumeUp || cfg.consumeDown || cfg.mediaNext)) {
            boolean wantConsume = isUp ? cfg.consumeUp : cfg.consumeDown;
            // 首次按下（非重复）时在主线程跳下一首。
            if (cfg.mediaNext && action == KeyEvent.ACTION_DOWN && repeat == 0 && ctx != null) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override public void run() { PoCMedia.next(ctx); }
                        });
            }
            // The consume decision depends only on which key it is, so the DOWN, repeats and UP of
            // a consumed key are all swallowed together.
            if (wantConsume) {
                // 返回 0 表示消费该按键。
                if (cfg.capture) {
                    Log.i(TAG, "CONSUME(PoC) " + (isUp ? "VOLUME_UP" : "VOLUME_DOWN") + " " + act);
                }
                return 0;
            }
            return chain.proceed();
        }

        // 交给 SkEngine 决策；命中消费返回 0。
        if (ENGINE.onKeyEvent(ev, ctx).consume) {
            return 0;
        }
        return chain.proceed();
    }

    /**
     * hook 探测：安装成功后延迟把当前时间戳写入 Settings.Global 键
     * hyperhand_sk_hook_probe，供 App 侧读取。currentApplication 早期可能为 null，
     * 此时每 500ms 重试，最多 12 次。
     */
    private static void markHookProbe() {
        // The same Runnable instance is reposted, so tries counts across attempts. The first
        // attempt runs at 500 ms and up to 12 retries follow. The last attempt runs at 500 + 12 ×
        // 500 = 6500 ms, and if the context is still null then, nothing is written.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            int tries = 0;
            @Override public void run() {
                try {
                    Context ctx = currentApplication();
                    if (ctx == null && tries++ < 12) {
                        new Handler(Looper.getMainLooper())
                                .postDelayed(this, 500); // currentApplication 早期可能为 null，重试
                        return;
                    }
                    if (ctx != null) {
                        String ts = Long.toString(System.currentTimeMillis());
                        // The value is wall-clock milliseconds as a decimal string. Any failure,
                        // including a refused settings write, is swallowed.
                        Settings.Global.putString(ctx.getContentResolver(),
                                "hyperhand_sk_hook_probe", ts);
                        Log.i(TAG, "hook probe written");
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 500);
    }

    /**
     * Only used for log text; an action not listed, such as 7, is shown as "ACTION_7".
     */
    private static String actionName(int a) {
        switch (a) {
            case KeyEvent.ACTION_DOWN: return "DOWN";
            case KeyEvent.ACTION_UP:   return "UP";
            case KeyEvent.ACTION_MULTIPLE: return "MULTIPLE";
            default: return "ACTION_" + a;
        }
    }

    /** 取当前进程的 Application（ActivityThread.currentApplication）。 */
    private static Context currentApplication() {
        try {
            // Reached through reflection; any failure, including no Application yet, yields null,
            // which callers treat as "no context".
            Class<?> at = Class.forName("android.app.ActivityThread");
            Method m = at.getMethod("currentApplication");
            return (Context) m.invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Class<?> findClass(String name, ClassLoader cl) {
        try {
            return cl == null
                    ? Class.forName(name, false, Object.class.getClassLoader())
                    : Class.forName(name, false, cl);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 带诊断的类查找：依次尝试 5 个 ClassLoader，每步打印真实异常。 */
    private static Class<?> findClassDiag(String name, ClassLoader hint) {
        // Loaders are tried in this order and the first success wins. A null entry, such as a null
        // hint, makes Class.forName use the bootstrap loader. Classes are not initialized.
        ClassLoader[] loaders = {
            hint,                                           // 0: install(cl) 传入的
            ClassLoader.getSystemClassLoader(),             // 1: system
            Object.class.getClassLoader(),                  // 2: bootstrap
            Thread.currentThread().getContextClassLoader(), // 3: 当前线程上下文
            KeyHookEntry.class.getClassLoader(),            // 4: 模块自身 ClassLoader
        };
        String[] names = {"hint", "system", "bootstrap", "contextCL", "moduleCL"};
        for (int i = 0; i < loaders.length; i++) {
            ClassLoader cl = loaders[i];
            try {
                Class<?> c = Class.forName(name, false, cl);
                Log.i(TAG, "tryLoad[" + names[i] + "] OK loader=" +
                        (cl == null ? "null(bootstrap)" : cl.getClass().getName()));
                return c;
            } catch (Throwable t) {
                Log.w(TAG, "tryLoad[" + names[i] + "] FAIL " +
                        t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        // 最后再试 system_server 系统 Context（反射获取）的 ClassLoader
        try {
            // Last resort: the loader of the system context obtained from the current
            // ActivityThread. A failure at any step is logged once.
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object athread = at.getMethod("currentActivityThread").invoke(null);
            if (athread != null) {
                Object ctx = at.getMethod("getSystemContext").invoke(athread);
                if (ctx != null) {
                    ClassLoader cl = (ClassLoader) ctx.getClass().getMethod("getClassLoader").invoke(ctx);
                    Log.i(TAG, "tryLoad[systemContext] cl=" + (cl == null ? "null" : cl.getClass().getName()));
                    Class<?> c = Class.forName(name, false, cl);
                    Log.i(TAG, "tryLoad[systemContext] OK");
                    return c;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "tryLoad[systemContext] FAIL " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return null;
    }
}
