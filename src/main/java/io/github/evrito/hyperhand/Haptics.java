/*
 * Plays short vibration feedback through one process-wide instance. Each named effect goes through
 * play. play drops it if there is no vibrator or haptics are turned off, or if the same effect
 * repeated within 32 ms. Otherwise it tries Miuix HapticFeedbackCompat, looked up once by
 * reflection, then the attached View, then the Vibrator directly. crispTick and rebound drive the
 * Vibrator directly but share the same throttle state. Only get is synchronized; the other methods
 * change instance fields without locking.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 振动反馈封装 — Miuix 优先，退回 View.performHapticFeedback，再退回 Vibrator。
 */
public final class Haptics {

    // Miuix HapticFeedbackCompat 的效果常量；Miuix 不可用时同样传给 View.performHapticFeedback
    static final int TAP_NORMAL     = 268435456;
    static final int TAP_LIGHT      = 268435457;
    static final int BUTTON_LARGE   = 268435473;
    static final int BUTTON_MIDDLE  = 268435474;
    static final int BUTTON_SMALL   = 268435475;
    static final int SWITCH         = 268435459;
    static final int MESH_NORMAL    = 268435461;
    static final int MESH_LIGHT     = 268435462;
    static final int SCROLL_EDGE    = 268435467;
    static final int FLICK_LIGHT    = 268435469;
    static final int POPUP_LIGHT    = 268435465;
    static final int ALERT          = 268435479;

    private static final long THROTTLE_MS = 32L;

    private static Haptics sInstance;

    public static synchronized Haptics get(Context ctx) {
        // The first caller's context fixes the instance and later contexts are ignored; only the
        // application context is kept, so no Activity is held by the singleton.
        if (sInstance == null) sInstance = new Haptics(ctx.getApplicationContext());
        return sInstance;
    }

    private final Context app;
    private final Vibrator vibrator;
    private final boolean compositionSupported;
    /**
     * Read only by playView; with no attached view that route is skipped and play falls through to
     * playFallback.
     */
    private View hostView;

    /**
     * compat and compatPerform are filled lazily by ensureCompat. Once cleared they stay null for
     * good, because compatTried blocks another lookup.
     */
    private Object compat;
    private Method compatPerform;
    private boolean compatTried;
    private long lastAt;
    /**
     * lastEffect and lastAt form a single-slot throttle keyed by effect value and shared by play,
     * crispTick and rebound.
     */
    private int lastEffect;

    private Haptics(Context app) {
        this.app = app;
        Vibrator v;
        try { v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE); }
        catch (Throwable t) { v = null; }
        this.vibrator = v;
        // Composition is used only when all four primitives are supported, and that is checked
        // once, here.
        this.compositionSupported = vibrator != null
                && vibrator.areAllPrimitivesSupported(
                        VibrationEffect.Composition.PRIMITIVE_TICK,
                        VibrationEffect.Composition.PRIMITIVE_CLICK,
                        VibrationEffect.Composition.PRIMITIVE_LOW_TICK,
                        VibrationEffect.Composition.PRIMITIVE_THUD);
    }

    public void attach(View v) { this.hostView = v; }

    /**
     * Only the view last attached is let go; detaching an older view leaves the newer one in place.
     */
    public void detach(View v) { if (hostView == v) hostView = null; }

    private boolean enabled() {
        if (vibrator == null || !vibrator.hasVibrator()) return false;
        try {
            // The first key is read by its raw name with default 0, so its absence does not
            // disable feedback. HAPTIC_FEEDBACK_ENABLED defaults to 1, and if either read throws,
            // feedback counts as enabled.
            if (Settings.System.getInt(app.getContentResolver(), "haptic_feedback_disable", 0) != 0) return false;
            return Settings.System.getInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
        } catch (Throwable t) { return true; }
    }

    public void tick() { play(TAP_LIGHT); }

    /**
     * 干脆轻击——短促的 Primitive 组合，使用独立的节流键。
     */
    void crispTick() {
        if (!enabled()) return;
        // This key differs from every effect constant, so a crispTick is throttled only by an
        // earlier crispTick less than 32 ms ago; any other effect in between resets the slot.
        if (isThrottled(1129466192)) return;
        playCrispClick();
    }

    /**
     * 回弹触感——播放预定义效果 201，失败时退回 {@link #playCrispClick()}。
     */
    void rebound() {
        if (!enabled()) return;
        if (isThrottled(1380270641)) return;
        try {
            // vibrator is non-null here because enabled() passed. Any Throwable from building the
            // effect, building the attributes or vibrating falls back to playCrispClick.
            VibrationEffect ve = VibrationEffect.createPredefined(201);
            VibrationAttributes attrs = new VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_HARDWARE_FEEDBACK)
                    .build();
            vibrator.vibrate(ve, attrs);
        } catch (Throwable t) {
            playCrispClick();
        }
    }

    /**
     * Plays a tick at full scale followed by a click at 0.8 when compositions are supported.
     * Otherwise, or if that throws, it plays a 10 ms one-shot at amplitude 255, the top of the
     * 1–255 range.
     */
    private void playCrispClick() {
        try {
            if (compositionSupported && vibrator != null) {
                VibrationEffect.Composition c = VibrationEffect.startComposition();
                c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 1.0f);
                c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f);
                vibrator.vibrate(c.compose());
                return;
            }
        } catch (Throwable ignored) {}
        try {
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(10, 255));
            }
        } catch (Throwable ignored) {}
    }

    public void click() { play(BUTTON_SMALL); }

    public void clickPrimary() { play(BUTTON_MIDDLE); }

    void toggle() { play(SWITCH); }

    void step() { play(MESH_LIGHT); }

    void edge() { play(SCROLL_EDGE); }

    void flip() { play(FLICK_LIGHT); }

    public void popup() { play(POPUP_LIGHT); }

    public void alert() { play(ALERT); }

    /**
     * Each stage returns true only on reported success, so a later stage runs only when the
     * earlier ones declined or failed. enabled() has already guaranteed vibrator is non-null for
     * playFallback.
     */
    private void play(int effect) {
        if (!enabled()) return;
        if (isThrottled(effect)) return;
        if (playCompat(effect)) return;
        if (playView(effect)) return;
        playFallback(effect);
    }

    private boolean playCompat(int effect) {
        ensureCompat();
        if (compat == null || compatPerform == null) return false;
        try {
            Object r = compatPerform.invoke(compat, effect);
            // Only a Boolean true counts as played; false or any other return value lets the View
            // route try.
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) { compat = null; compatPerform = null; return false; }
    }

    private void ensureCompat() {
        if (compatTried) return;
        compatTried = true;
        try {
            // The class is looked up by name, so this code runs without Miuix on the classpath;
            // any failure leaves that route disabled.
            Class<?> cls = Class.forName("miuix.util.HapticFeedbackCompat");
            Constructor<?> ctor = cls.getConstructor(Context.class);
            compat = ctor.newInstance(app);
            compatPerform = cls.getMethod("performHapticFeedback", int.class);
        } catch (Throwable t) { compat = null; compatPerform = null; }
    }

    private boolean playView(int effect) {
        View v = hostView;
        if (v == null) return false;
        // The same effect constant is passed unchanged, and the view's return value decides
        // whether playFallback runs.
        try { return v.performHapticFeedback(effect); }
        catch (Throwable t) { return false; }
    }

    /** 最后的退路：支持 Primitive 组合时播放单个 Primitive，否则播放一次性振动。 */
    private void playFallback(int effect) {
        int primitive;
        long ms;
        int amp;
        // For example, SWITCH plays a single THUD primitive when compositions are supported,
        // otherwise a 14 ms one-shot at amplitude 150. Unlisted effects take the TICK row.
        switch (effect) {
            case SWITCH:
            case BUTTON_MIDDLE:
            case BUTTON_LARGE:
                primitive = VibrationEffect.Composition.PRIMITIVE_THUD; ms = 14; amp = 150; break;
            case SCROLL_EDGE:
            case MESH_NORMAL:
                primitive = VibrationEffect.Composition.PRIMITIVE_LOW_TICK; ms = 8; amp = 60; break;
            case BUTTON_SMALL:
            case ALERT:
                primitive = VibrationEffect.Composition.PRIMITIVE_CLICK;  ms = 10; amp = 110; break;
            case TAP_NORMAL:
            case TAP_LIGHT:
            case MESH_LIGHT:
            case FLICK_LIGHT:
            case POPUP_LIGHT:
            default:
                primitive = VibrationEffect.Composition.PRIMITIVE_TICK;     ms = 6;  amp = 70; break;
        }
        try {
            if (compositionSupported) {
                VibrationEffect.Composition c = VibrationEffect.startComposition();
                c.addPrimitive(primitive, 1.0f);
                vibrator.vibrate(c.compose());
                return;
            }
            vibrator.vibrate(VibrationEffect.createOneShot(ms, amp));
        } catch (Throwable ignored) {}
    }

    private boolean isThrottled(int effect) {
        long now = SystemClock.uptimeMillis();
        // TAP_LIGHT at 100 ms plays. At 120 ms it is dropped and lastAt stays 100; at 140 ms it
        // plays because 40 ≥ 32. Any other effect in between replaces lastEffect, so the next
        // TAP_LIGHT is not throttled.
        if (effect == lastEffect && now - lastAt < THROTTLE_MS) return true;
        lastEffect = effect;
        lastAt = now;
        return false;
    }
}
