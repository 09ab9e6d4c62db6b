/*
 * Hooks the one-handed mode shell classes so the enter/exit translate animation runs at a
 * user-scaled duration and, optionally, with a replacement easing curve. The organizer constructor
 * hook records the system duration, keeps the organizer instance and writes the scaled value into
 * its duration field. Later config changes call onConfigChanged, which rescales from the recorded
 * system value. Each transition animator also gets a listener that times the real run and
 * publishes a readout string to a global Settings key.
 */
package io.github.evrito.hyperhand;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.util.Locale;

/** Scales the one-handed translate animation duration and replaces its interpolator. */
final class AnimCtl {
    static final String CLS_ORGANIZER = "com.android.wm.shell.onehanded.OneHandedDisplayAreaOrganizer";
    static final String CLS_ANIM_CTRL = "com.android.wm.shell.onehanded.OneHandedAnimationController";
    static final String PROP_DURATION = "persist.debug.one_handed_translate_animation_duration";
    private static final String F_DURATION = "mEnterExitAnimationDurationMs";
    /**
     * Used when the organizer reports no positive duration, both for the recorded system value and
     * inside scaledDuration.
     */
    static final int FALLBACK_MS = 600;

    private static volatile Field sDurationField;
    private static volatile Object sOrganizer;
    /**
     * Holds the unscaled value, so repeated applies scale from the original rather than
     * compounding on the value already written.
     */
    private static volatile int sSystemMs = -1;   // system duration read on ctor
    private static volatile int sAppliedMs = -1;  // what we last wrote
    private static volatile int sLastMeasuredMs = -1; // last onAnimationEnd duration
    private static volatile long sLastEndAt;
    private static volatile int sAppliedCurve = -1;
    private static volatile int sAppliedCount;

    static int systemMs() { return sSystemMs; }
    static int appliedMs() { return sAppliedMs; }

    /**
     * Both hooks are installed independently; a failure in one is logged and does not stop the
     * other.
     */
    static void hook(ClassLoader cl, Hooks h) {
        hookDuration(cl, h);
        hookCurve(cl, h);
    }

    private static void hookDuration(ClassLoader cl, Hooks h) {
        try {
            Class<?> organizer = h.findClass(CLS_ORGANIZER, cl);
            if (organizer == null) { HyperHand.log("anim: OneHandedDisplayAreaOrganizer not found"); return; }
            Field f;
            try {
                f = organizer.getDeclaredField(F_DURATION);
                f.setAccessible(true);
            } catch (Throwable t) {
                HyperHand.log("anim: field " + F_DURATION + " not found: " + t);
                return;
            }
            // Stored before the constructor hook runs, because applyDuration returns early while
            // this or sOrganizer is null.
            sDurationField = f;
            // capture the system value on construction and immediately apply our scale there.
            int n = h.hookConstructors(organizer, Hooks.after((chain, r) -> {
                try {
                    sOrganizer = chain.getThisObject();
                    int sys = sDurationField.getInt(sOrganizer);
                    // A zero or negative read keeps any earlier recorded value.
                    if (sys > 0) sSystemMs = sys;
                    applyDuration(contextOf(sOrganizer));
                } catch (Throwable t) { HyperHand.log("anim: apply duration on ctor failed: " + t); }
            }));
            HyperHand.log("anim: organizer ctor hooked (" + n + "), duration field captured");
        } catch (Throwable t) {
            HyperHand.log("anim: hook duration failed: " + t);
        }
    }

    /** Force the configured interpolator on every transition animator, independent of the duration scale. */
    private static void hookCurve(ClassLoader cl, Hooks h) {
        try {
            Class<?> ctrl = h.findClass(CLS_ANIM_CTRL, cl);
            if (ctrl == null) { HyperHand.log("anim: OneHandedAnimationController not found"); return; }
            // The hook's second argument is the method's return value; only a ValueAnimator result
            // is changed.
            int n = h.hookMethods(ctrl, "setupOneHandedTransitionAnimator", Hooks.after((chain, r) -> {
                try {
                    if (!(r instanceof ValueAnimator)) return;
                    Context ctx = contextOf(chain.getThisObject());
                    if (ctx == null) ctx = Hooks.currentApplication();
                    if (ctx == null) return;
                    Cfg cfg = Cfg.get(ctx);
                    // curveOf returns null for the native curve id, so the system interpolator is
                    // left in place, yet the probe is still attached.
                    TimeInterpolator interp = curveOf(cfg.animCurve);
                    sAppliedCurve = cfg.animCurve;
                    if (interp != null) ((ValueAnimator) r).setInterpolator(interp);
                    // always attach a probe for the live speed readout
                    attachProbe((ValueAnimator) r, ctx, cfg);
                } catch (Throwable t) { HyperHand.log("anim: set curve failed: " + t); }
            }));
            HyperHand.log("anim: setupOneHandedTransitionAnimator hooked (" + n + ")");
        } catch (Throwable t) {
            HyperHand.log("anim: hook curve failed: " + t);
        }
    }

    private static void attachProbe(ValueAnimator anim, Context ctx, Cfg cfg) {
        anim.addListener(new AnimatorListenerAdapter() {
            // Per-listener state: t0 stays 0 until a start has been seen, and counted stops a
            // second end callback from being measured again.
            private long t0; private boolean counted;
            @Override public void onAnimationStart(Animator a) {
                t0 = SystemClock.uptimeMillis(); counted = false;
                if (cfg.debug) HyperHand.log("anim: start duration=" + anim.getDuration() + "ms curve=" +
                        Cfg.ANIM_CURVE_SHORT[safeCurve(cfg.animCurve)]);
            }
            @Override public void onAnimationEnd(Animator a) {
                // Skips an end with no recorded start, since the elapsed time would be
                // meaningless.
                if (counted || t0 == 0) return; counted = true;
                int dur = (int) (SystemClock.uptimeMillis() - t0);
                sLastMeasuredMs = dur; sLastEndAt = SystemClock.uptimeMillis();
                if (cfg.debug) HyperHand.log("anim: end after " + dur + "ms (requested " + anim.getDuration() + "ms)");
                // Reports the duration last written to the field when there is one, otherwise the
                // animator's own requested duration.
                publish(ctx, cfg, sAppliedMs > 0 ? sAppliedMs : (int) anim.getDuration());
            }
        });
    }

    static void onConfigChanged(Context ctx) { applyDuration(ctx); }

    private static void applyDuration(Context ctx) {
        Field f = sDurationField;
        Object org = sOrganizer;
        // Nothing to change until the constructor hook has captured both the field and an
        // organizer.
        if (f == null || org == null) return;
        if (ctx == null) ctx = Hooks.currentApplication();
        if (ctx == null) return;
        try {
            // Example: recorded 600 ms and scale 1.5 give a target of 900 ms; a second call with
            // scale 0.5 still starts from 600 and writes 300, not 450.
            int sys = sSystemMs > 0 ? sSystemMs : f.getInt(org);
            if (sys <= 0) sys = FALLBACK_MS;
            sSystemMs = sys;
            Cfg cfg = Cfg.get(ctx);
            int target = scaledDuration(sys, cfg.animScale);
            f.setInt(org, target);
            sAppliedMs = target;
            sAppliedCount++;
            publish(ctx, cfg, target);
            if (cfg.debug)
                HyperHand.log("anim: duration " + sys + "ms -> " + target + "ms (x" +
                        String.format(Locale.US, "%.2f", cfg.animScale) + "), curve=" +
                        Cfg.ANIM_CURVE_SHORT[safeCurve(cfg.animCurve)]);
        } catch (Throwable t) {
            HyperHand.log("anim: apply duration failed: " + t);
        }
    }

    /**
     * Example: 600 ms × 0.1 rounds to 60 and is raised to 120; 600 ms × 5 gives 3000 and is cut to
     * 2000; a non-positive sysMs is treated as 600.
     */
    static int scaledDuration(int sysMs, float scale) {
        int dur = Math.round((sysMs > 0 ? sysMs : FALLBACK_MS) * scale);
        if (dur < 120) dur = 120;   // lower bound
        if (dur > 2000) dur = 2000; // upper bound
        return dur;
    }

    /** write current speed + curve info to a global Settings key for a live readout. */
    private static void publish(Context ctx, Cfg cfg, int appliedMs) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            // Builds a multi-line text from the recorded system duration, the applied duration,
            // the scale to two decimals and the short curve name, with an extra marker when the
            // curve is native.
            String info = "系统原生 " + sSystemMs + "ms · 曲线 ease-out expo（10% 时间 → 50% 位移）" +
                    "\n当前 " + appliedMs + "ms（×" + String.format(Locale.US, "%.2f", cfg.animScale) +
                    "）· " + Cfg.ANIM_CURVE_SHORT[safeCurve(cfg.animCurve)] +
                    (cfg.animCurve == Cfg.ANIM_CURVE_NATIVE ? "（未改动曲线）" : "");
            // The measured line appears only after at least one probed animation has ended.
            if (sLastMeasuredMs > 0) info += "\n上次实测 " + sLastMeasuredMs + "ms";
            // Any failure, such as a missing permission to write global settings, is swallowed so
            // a readout problem never breaks the animation.
            Settings.Global.putString(cr, "oh_tuner_anim_info", info);
        } catch (Throwable ignored) {}
    }

    /**
     * Maps an out-of-range curve id to 0 so it can index the short-name table without throwing.
     */
    private static int safeCurve(int c) {
        return (c >= 0 && c < Cfg.ANIM_CURVE_NAMES.length) ? c : 0;
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses; any lookup
     * failure or non-Context value falls back to the current application.
     */
    private static Context contextOf(Object obj) {
        if (obj != null) {
            try {
                Field mContext = obj.getClass().getDeclaredField("mContext");
                mContext.setAccessible(true);
                Object c = mContext.get(obj);
                if (c instanceof Context) return (Context) c;
            } catch (Throwable ignored) {}
        }
        return Hooks.currentApplication();
    }

    /**
     * Symmetric ease-in-out: x = 0.5 gives 0.25 × 2 = 0.5.
     */
    static final class SmoothStep implements TimeInterpolator {
        @Override public float getInterpolation(float x) { if (x <= 0) return 0; if (x >= 1) return 1; return x * x * (3 - 2 * x); }
    }
    /**
     * x = 0.5 gives 1 − 0.125 = 0.875, so most of the motion happens early.
     */
    static final class EaseOutCubic implements TimeInterpolator {
        @Override public float getInterpolation(float x) { if (x <= 0) return 0; if (x >= 1) return 1; float t = 1 - x; return 1 - t * t * t; }
    }
    /**
     * x = 0.5 gives 1 − 0.0625 = 0.9375.
     */
    static final class EaseOutQuart implements TimeInterpolator {
        @Override public float getInterpolation(float x) { if (x <= 0) return 0; if (x >= 1) return 1; float t = 1 - x; return 1 - t * t * t * t; }
    }
    /**
     * Steepest of the four: x = 0.5 gives 1 − 0.03125 = 0.96875.
     */
    static final class EaseOutQuint implements TimeInterpolator {
        @Override public float getInterpolation(float x) { if (x <= 0) return 0; if (x >= 1) return 1; float t = 1 - x; return 1 - t * t * t * t * t; }
    }

    /**
     * A new interpolator instance is created on each call.
     */
    static TimeInterpolator curveOf(int id) {
        switch (id) {
            case Cfg.ANIM_CURVE_SOFT: return new SmoothStep();
            case Cfg.ANIM_CURVE_SMOOTH: return new EaseOutCubic();
            case Cfg.ANIM_CURVE_STANDARD: return new EaseOutQuart();
            case Cfg.ANIM_CURVE_SNAPPY: return new EaseOutQuint();
            default: return null; // 0 = leave system default
        }
    }

    /** one-line summary for debug dumps. */
    static String dump() {
        // Reports the raw curve id and the number of successful duration writes since the process
        // started.
        return "system=" + sSystemMs + "ms applied=" + sAppliedMs + "ms curve=" + sAppliedCurve +
                " applies=" + sAppliedCount;
    }

}
