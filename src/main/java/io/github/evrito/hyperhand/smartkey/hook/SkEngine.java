/*
 * Turns volume-up and volume-down key events into configured media actions by telling short
 * presses, long presses, double taps and multi-tap repeats apart. onKeyEvent sorts each event into
 * first down, auto-repeat or up and hands it to a per-key KeySeq under one lock. Delayed Runnables
 * posted through the Clock (the long-press timer and the multi-tap close window) take the same
 * lock, so they never interleave with event handling. On each first down the engine reloads the
 * snapshot and refills the four press slots from the rules whose conditions hold. Results go out
 * through the ActionSink, and the returned Decision tells the caller whether to swallow the key.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SkEngine {
    /**
     * Supplies time and delayed tasks so tests can drive the engine with a fake clock; uptime()
     * must use the same time base as the delays that postDelayed schedules.
     */
    interface Clock {
        long uptime();

        void postDelayed(Runnable r, long ms);

        void remove(Runnable r);
    }

    /**
     * Receives the engine's output: fire gets a non-pass action with the packages of the rule that
     * supplied it, and adjustVolume replays a volume step for a key the engine has already
     * consumed.
     */
    interface ActionSink {
        void fire(String action, List<String> packages);

        void adjustVolume(int keyCode);
    }

    /**
     * Only the PASS and CONSUME instances can exist, because the constructor is private.
     */
    static final class Decision {
        static final Decision PASS = new Decision(false);
        static final Decision CONSUME = new Decision(true);
        final boolean consume;

        private Decision(boolean consume) {
            this.consume = consume;
        }
    }

    private final Clock clock;
    private final ActionSink sink;
    private final Object lock = new Object();
    private final SkContext ctxState = new SkContext();

    /**
     * Each volume key keeps its own sequence state, so taps on one key never count toward the
     * other.
     */
    private final KeySeq upSeq = new KeySeq(SkModel.K_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP);
    private final KeySeq downSeq = new KeySeq(SkModel.K_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);

    /**
     * Time of the last printed decision, used to keep decision logging to about one line per 120
     * ms.
     */
    private volatile long lastLogAt;
    /**
     * When set, this replaces the configuration lookup and also turns off log throttling.
     */
    private volatile SkModel.Snapshot testSnapshot;

    SkEngine(ActionSink sink) {
        this(new TimerClock(), sink);
    }

    SkEngine(Clock clock, ActionSink sink) {
        this.clock = clock;
        this.sink = sink;
    }

    void setTestSnapshot(SkModel.Snapshot snapshot) {
        this.testSnapshot = snapshot;
    }

    /**
     * Only ACTION_DOWN with repeat 0 starts a sequence; later ACTION_DOWN events are auto-repeats
     * and ACTION_UP closes the press. Any other key or action passes untouched.
     */
    Decision onKeyEvent(KeyEvent event, Context context) {
        try {
            if (event == null) return Decision.PASS;
            int code = event.getKeyCode();
            boolean isUp = code == KeyEvent.KEYCODE_VOLUME_UP;
            boolean isDown = code == KeyEvent.KEYCODE_VOLUME_DOWN;
            if (!isUp && !isDown) return Decision.PASS;
            KeySeq seq = isUp ? upSeq : downSeq;
            int action = event.getAction();
            int repeat = event.getRepeatCount();
            synchronized (lock) {
                if (action == KeyEvent.ACTION_DOWN && repeat == 0) {
                    return onFirstDown(context, seq, clock.uptime());
                }
                if (action == KeyEvent.ACTION_DOWN) {
                    return onRepeat(seq, clock.uptime());
                }
                if (action == KeyEvent.ACTION_UP) {
                    return onUp(seq, clock.uptime());
                }
                return Decision.PASS;
            }
        } catch (Throwable t) {
            // Any exception lets the key through, so a failure here never swallows a volume press.
            Log.w("HyperHandSK", "SkEngine error, pass through: " + t);
            return Decision.PASS;
        }
    }

    private Decision onFirstDown(Context context, KeySeq seq, long now) {
        // Context state is refreshed only when it has expired and a Context is available;
        // otherwise the previous state is kept for condition checks.
        if (context != null && ctxState.expired()) ctxState.refresh(context);
        SkModel.Snapshot snap = testSnapshot;
        if (snap == null) snap = SkConfig.get(context);
        // With master off or no rules, the sequence is fully reset and the key behaves normally.
        if (snap == null || !snap.master || snap.rules.isEmpty()) {
            reset(seq);
            return Decision.PASS;
        }

        // Slots are rebuilt on every first down. The first enabled, matching rule in snapshot
        // order that has a mapping for a press type claims that slot, and later rules cannot
        // override it.
        seq.clearSlots();
        for (SkModel.Rule rule : snap.rules) {
            if (!rule.enabled || !conditionsMet(rule)) continue;
            if (!hasMappingForKey(rule, seq.key)) continue;
            List<String> pkgs = collectPkgs(rule);
            for (SkModel.Mapping m : mappingsFor(rule, seq.key)) {
                Slot s = seq.slotFor(m.press);
                if (s != null && s.map == null) {
                    s.map = m;
                    s.pkgs = pkgs;
                }
            }
        }

        // If every filled slot is pass_through or nothing matched, the key is passed so the system
        // handles it.
        if (!seq.anyActs()) {
            reset(seq);
            return Decision.PASS;
        }

        // Pending tasks are cancelled before the chain check so a waiting close task cannot zero
        // tapCount while it is being extended.
        cancelTasks(seq);
        long window = windowFor(seq.doubleSlot.map, seq.repeatSlot.map);
        // A tap continues a chain only when it comes within the window after the previous up.
        // Example with window 400: up at 100, then down at 450, gives 350 <= 400, so tapCount
        // becomes 2.
        boolean chainRepeat = seq.tapCount > 0 && window > 0 && (now - seq.lastUpAt) <= window;

        seq.active = true;
        seq.fired = false;
        seq.downAt = now;
        seq.tapCount = chainRepeat ? seq.tapCount + 1 : 1;

        // Repeat is checked before double, so it wins only when repeatCount is 2. With a higher
        // count and a double mapping, the second chained down fires DOUBLE and zeroes tapCount, so
        // the repeat is never reached (SkSelfTest's combo cases expect this).
        if (seq.repeatSlot.acts() && seq.tapCount >= seq.repeatSlot.map.repeatCount) {
            int consumed = seq.tapCount;
            seq.tapCount = 0;
            fire(seq, seq.repeatSlot, "REPEAT x" + consumed);
            return Decision.CONSUME;
        }
        if (seq.doubleSlot.acts() && seq.tapCount >= 2) {
            seq.tapCount = 0;
            fire(seq, seq.doubleSlot, "DOUBLE");
            return Decision.CONSUME;
        }
        // A long mapping starts a timer, and its action fires from the timer or from auto-repeat
        // events, whichever reaches the threshold first.
        if (seq.longSlot.acts()) {
            startLongTimer(seq, seq.longSlot.map.longPressMs);
        }
        // Short fires at once on the down only when no other press type could still claim the
        // gesture; otherwise it waits for the up or the close window.
        if (seq.shortSlot.acts() && !seq.longSlot.acts() && !seq.doubleSlot.acts() && !seq.repeatSlot.acts()) {
            fire(seq, seq.shortSlot, "SHORT(down)");
        }
        logDecision(seq.key, "DOWN tap=" + seq.tapCount + " window=" + window + " slots=" + seq.shortSlot.acts()
                + "/" + seq.longSlot.acts() + "/" + seq.doubleSlot.acts() + "/" + seq.repeatSlot.acts(), null);
        return Decision.CONSUME;
    }

    private Decision onRepeat(KeySeq seq, long now) {
        if (!seq.active) return Decision.PASS;
        // This backs up the timer: if auto-repeat events reach the threshold first, long fires
        // here, and the fired flag stops the timer from firing it again.
        if (!seq.fired && seq.longSlot.acts() && now - seq.downAt >= seq.longSlot.map.longPressMs) {
            cancelLong(seq);
            fire(seq, seq.longSlot, "LONG(repeat)");
        }
        return Decision.CONSUME;
    }

    private Decision onUp(KeySeq seq, long now) {
        if (!seq.active) return Decision.PASS;
        // The up ends the press, so a pending long timer must not fire after it.
        cancelLong(seq);
        seq.lastUpAt = now;
        seq.active = false;
        if (!seq.fired) {
            // While a double or repeat mapping could still match, the decision is put off until
            // the multi-tap window closes.
            if ((seq.doubleSlot.acts() || seq.repeatSlot.acts()) && seq.tapCount >= 1) {
                scheduleClose(seq);
            } else if (seq.shortSlot.acts()) {
                fire(seq, seq.shortSlot, "SHORT(up)");
            } else if (seq.shortSlot.map != null || seq.longSlot.map != null) {
                // A pass_through short or long mapping still consumed the key, so the volume step
                // is replayed through the sink.
                adjustVolume(seq);
            }
        } else {
            // A press that fired (a long one) ends its chain, so a quick tap after it starts anew.
            seq.tapCount = 0;
        }
        return Decision.CONSUME;
    }

    /**
     * The Runnable clears longTask first and then does nothing if the key was already released or
     * something fired.
     */
    private void startLongTimer(final KeySeq seq, final int threshold) {
        final Runnable t = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    seq.longTask = null;
                    if (!seq.active || seq.fired) return;
                    if (seq.longSlot.acts()) fire(seq, seq.longSlot, "LONG(timer " + threshold + "ms)");
                }
            }
        };
        seq.longTask = t;
        clock.postDelayed(t, threshold);
    }

    /**
     * Started on each up of a possible multi-tap. If no further down cancels it within the window,
     * the chain ends.
     */
    private void scheduleClose(final KeySeq seq) {
        long window = windowFor(seq.doubleSlot.map, seq.repeatSlot.map);
        // Only called while a double or repeat mapping acts, and a mapping's doubleTapMs is at
        // least 100 after clamping, so in practice a task is always posted.
        if (window <= 0) return;
        final Runnable t = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    seq.closeTask = null;
                    // The chain always ends here, whether or not anything fired.
                    seq.tapCount = 0;
                    if (seq.fired) return;
                    // An unfinished chain falls back to the short action, or to a plain volume
                    // step when only pass_through short or long mappings exist.
                    if (seq.shortSlot.acts()) fire(seq, seq.shortSlot, "SHORT(window)");
                    else if (seq.shortSlot.map != null || seq.longSlot.map != null) adjustVolume(seq);
                }
            }
        };
        seq.closeTask = t;
        clock.postDelayed(t, window);
    }

    /**
     * fired is set even for pass_through or empty slots, which blocks any other press type from
     * firing later in the same press.
     */
    private void fire(KeySeq seq, Slot slot, String reason) {
        seq.fired = true;
        String action = slot.map == null ? null : slot.map.action;
        logDecision(seq.key, reason, action);
        if (action != null && !SkModel.A_PASS.equals(action) && sink != null) {
            sink.fire(action, slot.pkgs);
        }
    }

    private void adjustVolume(KeySeq seq) {
        if (sink != null) sink.adjustVolume(seq.keyCode);
    }

    private static boolean acts(SkModel.Mapping m) {
        return m != null && !SkModel.A_PASS.equals(m.action);
    }

    // Multi-tap window: the double mapping's own window, otherwise at least 400 ms for a repeat mapping.
    private static long windowFor(SkModel.Mapping d, SkModel.Mapping r) {
        // Example: a double mapping with doubleTapMs 300 gives 300; only a repeat mapping with
        // doubleTapMs 300 gives 400; neither acting gives 0, which means no chaining.
        if (acts(d)) return d.doubleTapMs;
        if (acts(r)) return Math.max(r.doubleTapMs, 400);
        return 0;
    }

    private void cancelLong(KeySeq seq) {
        if (seq.longTask != null) {
            clock.remove(seq.longTask);
            seq.longTask = null;
        }
    }

    private void cancelTasks(KeySeq seq) {
        cancelLong(seq);
        if (seq.closeTask != null) {
            clock.remove(seq.closeTask);
            seq.closeTask = null;
        }
    }

    /**
     * Returns the key to a clean state; lastUpAt is kept, but with tapCount at 0 no chain can
     * continue.
     */
    private void reset(KeySeq seq) {
        cancelTasks(seq);
        seq.active = false;
        seq.fired = false;
        seq.tapCount = 0;
        seq.downAt = 0;
        seq.clearSlots();
    }

    /**
     * Disabled conditions are skipped. In AND mode, having only disabled conditions yields true;
     * in OR mode it yields false because no condition matched.
     */
    private boolean conditionsMet(SkModel.Rule rule) {
        if (rule.conditions == null || rule.conditions.isEmpty()) return true;
        boolean andMode = rule.andLogic;
        boolean orResult = false;
        for (SkModel.Condition c : rule.conditions) {
            if (!c.enabled) continue;
            boolean ok = eval(c);
            if (andMode) {
                if (!ok) return false;
            } else if (ok) {
                orResult = true;
            }
        }
        return andMode || orResult;
    }

    private boolean eval(SkModel.Condition c) {
        String t = c.type;
        List<String> pkgs = c.packages;
        boolean hasPkgs = pkgs != null && !pkgs.isEmpty();
        // Package and session checks also need the matching known flag on ctxState, so while that
        // state is unknown even the negated forms such as app_not_running are false.
        if (SkModel.C_APP_PLAYING.equals(t)) return hasPkgs && ctxState.sessionsKnown && ctxState.anyPlaying(pkgs);
        if (SkModel.C_APP_RUNNING.equals(t)) return hasPkgs && ctxState.runningKnown && ctxState.anyRunning(pkgs);
        if (SkModel.C_APP_NOT_RUNNING.equals(t)) return hasPkgs && ctxState.runningKnown && !ctxState.anyRunning(pkgs);
        if (SkModel.C_ANY_APP_PLAYING.equals(t)) return ctxState.sessionsKnown && ctxState.anyPlaying();
        if (SkModel.C_APP_FOREGROUND.equals(t))
            return hasPkgs && ctxState.foregroundKnown && contains(pkgs, ctxState.foregroundPkg);
        if (SkModel.C_APP_NOT_FOREGROUND.equals(t))
            return hasPkgs && ctxState.foregroundKnown && !contains(pkgs, ctxState.foregroundPkg);
        if (SkModel.C_APP_PAUSED.equals(t)) return hasPkgs && ctxState.sessionsKnown && ctxState.anyPaused(pkgs);
        if (SkModel.C_APP_NO_SESSION.equals(t)) return hasPkgs && ctxState.sessionsKnown && !ctxState.anySession(pkgs);
        // Screen, lock and charging checks read the current fields directly and have no known
        // flag.
        if (SkModel.C_SCREEN_ON.equals(t)) return ctxState.screenOn;
        if (SkModel.C_SCREEN_OFF.equals(t)) return !ctxState.screenOn;
        if (SkModel.C_UNLOCKED.equals(t)) return !ctxState.locked;
        if (SkModel.C_LOCKED.equals(t)) return ctxState.locked;
        if (SkModel.C_CHARGING.equals(t)) return ctxState.charging;
        if (SkModel.C_NOT_CHARGING.equals(t)) return !ctxState.charging;
        if (SkModel.C_AUDIO_PLAYING.equals(t)) return ctxState.sessionsKnown && ctxState.anyPlaying();
        if (SkModel.C_AUDIO_PAUSED.equals(t))
            return ctxState.sessionsKnown && ctxState.anyPausedAny(Collections.<String>emptyList());
        if (SkModel.C_AUDIO_STOPPED.equals(t))
            return ctxState.sessionsKnown && !ctxState.anyPlaying()
                    && !ctxState.anyPausedAny(Collections.<String>emptyList());
        if (SkModel.C_NO_MEDIA_SESSION.equals(t)) return ctxState.sessionsKnown && ctxState.sessions.isEmpty();
        if (SkModel.C_MULTIPLE_SESSIONS.equals(t))
            return ctxState.sessionsKnown && ctxState.sessions.size() >= 2;
        // Unrecognised condition types are false, so a rule that requires one never matches in AND
        // mode.
        return false;
    }

    private static boolean hasMappingForKey(SkModel.Rule rule, String key) {
        if (rule.mappings == null) return false;
        for (SkModel.Mapping m : rule.mappings) if (key.equals(m.key)) return true;
        return false;
    }

    private static List<SkModel.Mapping> mappingsFor(SkModel.Rule rule, String key) {
        List<SkModel.Mapping> out = new ArrayList<>();
        if (rule.mappings == null) return out;
        for (SkModel.Mapping m : rule.mappings) if (key.equals(m.key)) out.add(m);
        return out;
    }

    /**
     * Unions the packages of all enabled conditions in order, without duplicates, and hands them
     * to the sink with the rule's action.
     */
    private static List<String> collectPkgs(SkModel.Rule rule) {
        List<String> pkgs = new ArrayList<>();
        if (rule.conditions == null) return pkgs;
        for (SkModel.Condition c : rule.conditions) {
            if (!c.enabled || c.packages == null) continue;
            for (String p : c.packages) if (!pkgs.contains(p)) pkgs.add(p);
        }
        return pkgs;
    }

    /**
     * The value may be null when the foreground package is unknown; equals then returns false.
     */
    private static boolean contains(List<String> list, String value) {
        for (String s : list) if (s.equals(value)) return true;
        return false;
    }

    private void logDecision(String key, String path, String action) {
        long now = clock.uptime();
        // Throttling is skipped when a test snapshot is set, so every decision is logged during
        // tests.
        if (testSnapshot == null && now - lastLogAt < 120) return;
        lastLogAt = now;
        Log.i("HyperHandSK", "ENGINE " + key + " " + path + " action="
                + (action == null ? "-" : action)
                + " fg=" + ctxState.foregroundPkg
                + " playing=" + ctxState.anyPlaying()
                + " screenOn=" + ctxState.screenOn
                + " locked=" + ctxState.locked);
    }

    /**
     * Holds the mapping that claimed one press type for the current sequence, plus the packages of
     * the rule it came from.
     */
    private static final class Slot {
        SkModel.Mapping map;
        List<String> pkgs = Collections.emptyList();

        boolean acts() {
            return SkEngine.acts(map);
        }

        void clear() {
            map = null;
            pkgs = Collections.emptyList();
        }
    }

    /**
     * Mutable per-key state. It is touched only while holding the engine lock, from either the
     * event thread or the timer thread.
     */
    private static final class KeySeq {
        final String key;
        final int keyCode;
        final Slot shortSlot = new Slot();
        final Slot longSlot = new Slot();
        final Slot doubleSlot = new Slot();
        final Slot repeatSlot = new Slot();
        boolean active;
        boolean fired;
        long downAt;
        long lastUpAt;
        /**
         * Number of taps in the current chain; it is zeroed when repeat or double fires, when a
         * press that fired comes up, when the close window ends, or on reset.
         */
        int tapCount;
        Runnable longTask;
        Runnable closeTask;

        KeySeq(String key, int keyCode) {
            this.key = key;
            this.keyCode = keyCode;
        }

        boolean anyActs() {
            return shortSlot.acts() || longSlot.acts() || doubleSlot.acts() || repeatSlot.acts();
        }

        /**
         * Unknown press strings return null, so their mappings are ignored.
         */
        Slot slotFor(String press) {
            if (SkModel.P_SHORT.equals(press)) return shortSlot;
            if (SkModel.P_LONG.equals(press)) return longSlot;
            if (SkModel.P_DOUBLE.equals(press)) return doubleSlot;
            if (SkModel.P_REPEAT.equals(press)) return repeatSlot;
            return null;
        }

        void clearSlots() {
            shortSlot.clear();
            longSlot.clear();
            doubleSlot.clear();
            repeatSlot.clear();
        }
    }

    private static final class TimerClock implements Clock {
        private final Handler handler;

        TimerClock() {
            // A dedicated looper thread runs the timer Runnables, which is why they synchronise on
            // the engine lock.
            HandlerThread thread = new HandlerThread("HyperHand-SkKeys",
                    android.os.Process.THREAD_PRIORITY_FOREGROUND);
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        @Override
        public long uptime() {
            // uptimeMillis is the time base Handler.postDelayed uses, so thresholds and stored
            // timestamps agree.
            return SystemClock.uptimeMillis();
        }

        @Override
        public void postDelayed(Runnable r, long ms) {
            handler.postDelayed(r, ms);
        }

        @Override
        public void remove(Runnable r) {
            handler.removeCallbacks(r);
        }
    }
}
