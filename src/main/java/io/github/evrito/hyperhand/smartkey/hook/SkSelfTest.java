/*
 * Runs an offline matrix of volume-key gesture scenarios through SkEngine, using a virtual clock
 * and a recording action sink, and checks what each scenario produced. Each scenario builds a
 * Snapshot of rules and mappings and gets a fresh Harness. The Harness feeds down, repeat and up
 * KeyEvents and advances the clock so that timers posted by the engine run at their due times.
 * expect() compares the Harness summary string of fired actions, volume calls and consume flags
 * against fixed text, and tallies the result into the shared output list. run() executes the four
 * matrices in order, then logs every line and returns the totals.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import android.util.Log;
import android.view.KeyEvent;

import io.github.evrito.hyperhand.smartkey.hook.SkModel.Condition;
import io.github.evrito.hyperhand.smartkey.hook.SkModel.Mapping;
import io.github.evrito.hyperhand.smartkey.hook.SkModel.Rule;
import io.github.evrito.hyperhand.smartkey.hook.SkModel.Snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 智能按键自动化自测。跑完全部用例矩阵，结果写入 logcat（tag=HHSKTest）。
 *
 * <p>离线模拟：用 {@link SkEngine} + 虚拟时钟 + 记录型执行端，
 * 直接验证"最终触发了哪个动作"。覆盖：
 * <ul>
 *   <li>单类型 × 按键 × 动作 矩阵（含 pass_through 放行）</li>
 *   <li>组合冲突（短/长、短/双、短/重复、四公式全开、透传+长按）+ 防误触</li>
 *   <li>时间边界（双击/重复间隔、长按阈值前后）</li>
 *   <li>规则级（开关/优先级/包名/总开关/未映射键/拆分规则记各自包名）</li>
 *   <li>日志准确性（每动作带对的包名）</li>
 * </ul>
 */
public final class SkSelfTest {

    /**
     * Logcat tag used for every result line written by run().
     */
    private static final String TAG = "HHSKTest";
    /**
     * 24 and 25 are the Android KeyEvent codes for volume up and volume down.
     */
    private static final int KEYCODE_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
    private static final int KEYCODE_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
    /**
     * The key, action and press names below are passed into Mapping. The action names also appear
     * literally in the expected summary strings, so renaming one means updating both.
     */
    private static final String KEY_NAME_VOLUME_UP = "volume_up";
    private static final String KEY_NAME_VOLUME_DOWN = "volume_down";
    private static final String ACTION_NEXT = "next";
    private static final String ACTION_PREV = "previous";
    private static final String ACTION_TOGGLE = "play_pause";
    private static final String ACTION_PLAY = "play";
    private static final String ACTION_PAUSE = "pause";
    private static final String ACTION_PASS = "pass_through";
    private static final String PRESS_SHORT = "short";
    private static final String PRESS_LONG = "long";
    private static final String PRESS_DOUBLE = "double";
    private static final String PRESS_REPEAT = "repeat";

    /**
     * Result lines in the order they were produced. The crash line and the summary line are
     * appended here as well.
     */
    private final List<String> out = new ArrayList<>();
    private int passed;
    private int failed;

    /**
     * Only run() creates instances, so each run starts with empty counters and an empty output
     * list.
     */
    private SkSelfTest() {
    }

    /** 跑全部自测并把结果汇总成文本（通过/失败/总数），同时逐条写 logcat。 */
    public static String run() {
        // A fresh instance keeps results from earlier runs out of the counts.
        SkSelfTest t = new SkSelfTest();
        // The matrices share one try block, so a throw in an earlier matrix skips all later ones.
        // The whole crash then counts as a single failure rather than one per skipped case.
        try {
            t.matrixSingle();
            t.matrixCombos();
            t.matrixTiming();
            t.matrixRules();
        } catch (Throwable e) {
            t.failed++;
            t.out.add("[FAIL] selftest crashed: " + e);
        }
        // The total counts only completed expect() calls plus at most one crash, not the number of
        // cases that were planned.
        int total = t.passed + t.failed;
        String summary = "TOTAL " + total + "  PASSED " + t.passed + "  FAILED " + t.failed;
        t.out.add(summary);
        for (String line : t.out) {
            Log.i(TAG, line);
        }
        // The summary appears twice in the result: once on top and once as the last line of the
        // joined output.
        return summary + "\n" + join(t.out);
    }

    // ---------- 断言与驱动 ----------

    private void expect(String name, String actual, String expected) {
        // Calling equals on the expected value means a null actual is recorded as a failure
        // instead of throwing.
        if (expected.equals(actual)) {
            passed++;
            out.add("[PASS] " + name);
        } else {
            failed++;
            out.add("[FAIL] " + name + " | expected=" + expected + " | actual=" + actual);
        }
    }

    /**
     * Every line, including the last, gets a trailing newline.
     */
    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** 单手势序列：down →(holdMs)→ up →(gapMs 空闲)。 */
    private static final class Harness {
        /**
         * Each Harness owns its own clock, recorder and engine, so no timer or recorded action
         * leaks between scenarios.
         */
        final VirtualClock clock = new VirtualClock();
        final Recorder recorder = new Recorder();
        final SkEngine engine = new SkEngine(clock, recorder);
        /**
         * This is the AND of every consume flag the engine returned. It starts true, and a single
         * pass-through event keeps it false for the rest of the scenario.
         */
        boolean allConsumed = true;
        /**
         * Uptime of the latest key down, reused as the downTime of the following repeat and up
         * events, as in real key sequences.
         */
        long downAt;

        /**
         * The snapshot must be installed before any event is sent, because the engine reads its
         * rules from it.
         */
        Harness(Snapshot snapshot) {
            engine.setTestSnapshot(snapshot);
        }

        void keyDown(int keyCode) {
            downAt = clock.uptime();
            // A down event has the same down time and event time, and a repeat count of 0.
            allConsumed &= engine.onKeyEvent(new KeyEvent(downAt, downAt, KeyEvent.ACTION_DOWN, keyCode, 0), null).consume;
        }

        /**
         * System auto-repeat is modelled as another ACTION_DOWN with the original down time and a
         * nonzero repeat count.
         */
        void keyRepeat(int keyCode, int repeatCount) {
            allConsumed &= engine.onKeyEvent(
                    new KeyEvent(downAt, clock.uptime(), KeyEvent.ACTION_DOWN, keyCode, repeatCount), null).consume;
        }

        void keyUp(int keyCode) {
            allConsumed &= engine.onKeyEvent(new KeyEvent(downAt, clock.uptime(), KeyEvent.ACTION_UP, keyCode, 0), null).consume;
        }

        /** 一次完整按键（段间音量键是否放行由 {@link #allConsumed} 累积）。 */
        void tap(int keyCode, long holdMs, long gapMs) {
            keyDown(keyCode);
            clock.advance(holdMs);
            keyUp(keyCode);
            clock.advance(gapMs);
        }

        /**
         * Uses ArrayList.toString, giving text such as "actions=[next] vol=0 consume=true".
         */
        String summary() {
            return "actions=" + recorder.actions + " vol=" + recorder.volume + " consume=" + allConsumed;
        }

        String fireLog() {
            return recorder.fireLog();
        }
    }

    /**
     * The defaults are longMs 500, windowMs 300 and repeat 3. The timings in the matrices are
     * chosen around these values.
     */
    private static Mapping map(String key, String press, String action) {
        return new Mapping(key, press, action, 500, 300, 3);
    }

    private static Mapping map(String key, String press, String action, int longMs, int windowMs, int repeat) {
        return new Mapping(key, press, action, longMs, windowMs, repeat);
    }

    /**
     * Rules built here have no conditions and reuse the id as the second argument.
     */
    private static Rule rule(String id, boolean enabled, int priority, List<Mapping> mappings) {
        return new Rule(id, id, enabled, true, priority, Collections.emptyList(), mappings);
    }

    /**
     * Wraps all the mappings in one enabled rule "r" with priority 0 inside an enabled snapshot.
     */
    private static Snapshot snapOf(Mapping... mappings) {
        return snapshot(true, Collections.singletonList(rule("r", true, 0, Arrays.asList(mappings))));
    }

    private static Snapshot snapshot(boolean enabled, List<Rule> rules) {
        return new Snapshot(1L, "", enabled, rules);
    }

    // ---------- 类1：单类型 × 按键 × 动作 矩阵 ----------

    private void matrixSingle() {
        // Runs 2 keys × 4 shapes × 6 actions, which is 48 cases, each with a single mapping on a
        // fresh engine.
        String[] actions = {ACTION_NEXT, ACTION_PREV, ACTION_PLAY, ACTION_PAUSE, ACTION_TOGGLE, ACTION_PASS};
        int[] keys = {KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN};
        String[] keyNames = {KEY_NAME_VOLUME_UP, KEY_NAME_VOLUME_DOWN};
        String[] shapes = {PRESS_SHORT, PRESS_LONG, PRESS_DOUBLE, PRESS_REPEAT};
        for (int k = 0; k < keys.length; k++) {
            for (String shape : shapes) {
                for (String action : actions) {
                    String name = "single " + keyNames[k] + "/" + shape + "/" + action;
                    Harness h = new Harness(snapOf(map(keyNames[k], shape, action)));
                    // A long press holds for 800 ms, past the 500 ms threshold. A double tap
                    // leaves a 100 ms gap, inside the 300 ms window. A repeat makes three taps 110
                    // ms apart. Every gesture ends with a 500 ms idle gap, longer than the window,
                    // so the final decision is made before the summary is read.
                    switch (shape) {
                        case PRESS_LONG:
                            h.tap(keys[k], 800, 500);
                            break;
                        case PRESS_DOUBLE:
                            h.tap(keys[k], 80, 100);
                            h.tap(keys[k], 80, 500);
                            break;
                        case PRESS_REPEAT:
                            h.tap(keys[k], 80, 110);
                            h.tap(keys[k], 80, 110);
                            h.tap(keys[k], 80, 500);
                            break;
                        case PRESS_SHORT:
                        default:
                            h.tap(keys[k], 80, 500);
                            break;
                    }
                    // When the only mapping is pass_through, nothing fires, no volume call is
                    // made, and the events are reported as not consumed.
                    boolean pass = ACTION_PASS.equals(action);
                    String expected = pass ? "actions=[] vol=0 consume=false" : "actions=[" + action + "] vol=0 consume=true";
                    expect(name, h.summary(), expected);
                }
            }
        }
        // 单类型的"不够次数不触发"
        Harness dMissing = new Harness(snapOf(map(KEY_NAME_VOLUME_UP, PRESS_DOUBLE, ACTION_TOGGLE)));
        // With only a double-tap mapping, a single tap is consumed but fires nothing and does not
        // adjust the volume.
        dMissing.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("double/only-one-tap -> nothing", dMissing.summary(), "actions=[] vol=0 consume=true");
        Harness rMissing = new Harness(snapOf(map(KEY_NAME_VOLUME_UP, PRESS_REPEAT, ACTION_NEXT, 500, 300, 3)));
        // Two taps against a repeat count of 3 end the window without firing.
        rMissing.tap(KEYCODE_VOLUME_UP, 80, 110);
        rMissing.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("repeat/2-of-3 -> nothing", rMissing.summary(), "actions=[] vol=0 consume=true");
    }

    // ---------- 类2：组合冲突矩阵（防误触） ----------

    private void matrixCombos() {
        // C1 短按 + 长按
        Snapshot c1 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT),
                map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_TOGGLE));
        // The same snapshot is reused by several Harness instances. Only engine state is per
        // Harness.
        Harness t = new Harness(c1);
        // An 80 ms hold stays under the 500 ms long threshold.
        t.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("combo short+long / quick tap -> short", t.summary(), "actions=[next] vol=0 consume=true");
        Harness l = new Harness(c1);
        // An 800 ms hold must fire only the long action, never the short one as well.
        l.tap(KEYCODE_VOLUME_UP, 800, 500);
        expect("combo short+long / hold -> long only", l.summary(), "actions=[play_pause] vol=0 consume=true");

        // C2 短按 + 双击
        Snapshot c2 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT),
                map(KEY_NAME_VOLUME_UP, PRESS_DOUBLE, ACTION_PREV));
        Harness c2t = new Harness(c2);
        c2t.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("combo short+double / single -> short", c2t.summary(), "actions=[next] vol=0 consume=true");
        Harness c2d = new Harness(c2);
        c2d.tap(KEYCODE_VOLUME_UP, 80, 100);
        c2d.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("combo short+double / double -> double only", c2d.summary(), "actions=[previous] vol=0 consume=true");
        Harness c2three = new Harness(c2);
        // The third tap comes after the double has already resolved, so it starts a new sequence
        // that ends as a short. The expected order is therefore previous, then next.
        c2three.tap(KEYCODE_VOLUME_UP, 80, 100);
        c2three.tap(KEYCODE_VOLUME_UP, 80, 100);
        c2three.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("combo short+double / 3rd tap -> short", c2three.summary(), "actions=[previous, next] vol=0 consume=true");

        // C3 短按 + 重复（3 次）
        Snapshot c3 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT),
                map(KEY_NAME_VOLUME_UP, PRESS_REPEAT, ACTION_PAUSE, 500, 300, 3));
        Harness c3three = new Harness(c3);
        c3three.tap(KEYCODE_VOLUME_UP, 80, 110);
        c3three.tap(KEYCODE_VOLUME_UP, 80, 110);
        c3three.tap(KEYCODE_VOLUME_UP, 80, 500);
        // Three taps against repeat 3 must fire only pause, with no short fired for the individual
        // taps.
        expect("combo short+repeat3 / 3 taps -> repeat only", c3three.summary(), "actions=[pause] vol=0 consume=true");

        // C4 四公式全开
        Snapshot c4 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT),
                map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_PLAY),
                map(KEY_NAME_VOLUME_UP, PRESS_DOUBLE, ACTION_PREV),
                map(KEY_NAME_VOLUME_UP, PRESS_REPEAT, ACTION_PAUSE, 500, 300, 4));
        Harness c4s = new Harness(c4);
        c4s.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("combo all4 / tap -> short", c4s.summary(), "actions=[next] vol=0 consume=true");
        Harness c4l = new Harness(c4);
        c4l.tap(KEYCODE_VOLUME_UP, 800, 500);
        expect("combo all4 / hold -> long", c4l.summary(), "actions=[play] vol=0 consume=true");
        Harness c4d = new Harness(c4);
        c4d.tap(KEYCODE_VOLUME_UP, 80, 100);
        c4d.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("combo all4 / double -> double", c4d.summary(), "actions=[previous] vol=0 consume=true");
        Harness c4r = new Harness(c4);
        c4r.tap(KEYCODE_VOLUME_UP, 80, 110);
        c4r.tap(KEYCODE_VOLUME_UP, 80, 110);
        c4r.tap(KEYCODE_VOLUME_UP, 80, 110);
        c4r.tap(KEYCODE_VOLUME_UP, 80, 500);
        // With a repeat count of 4 alongside a double mapping, the four taps pair off into two
        // doubles before the count is reached. Per the expected text, the repeat never fires.
        expect("combo all4 / 4 taps -> double x2 (repeat 不可达)", c4r.summary(), "actions=[previous, previous] vol=0 consume=true");

        // C5 双击 + 重复
        Snapshot c5 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_DOUBLE, ACTION_PREV),
                map(KEY_NAME_VOLUME_UP, PRESS_REPEAT, ACTION_PAUSE, 500, 300, 3));
        Harness c5d = new Harness(c5);
        c5d.tap(KEYCODE_VOLUME_UP, 80, 110);
        c5d.tap(KEYCODE_VOLUME_UP, 80, 110);
        c5d.tap(KEYCODE_VOLUME_UP, 80, 500);
        // With double and repeat 3 both mapped, three taps yield one double, and the third tap
        // fires nothing on its own.
        expect("combo double+repeat3 / 3 taps -> double only", c5d.summary(), "actions=[previous] vol=0 consume=true");

        // C6 透传 + 长按（短按透传音量 / 长按切歌）
        Snapshot c6 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_PASS),
                map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_NEXT));
        Harness c6t = new Harness(c6);
        c6t.tap(KEYCODE_VOLUME_UP, 80, 500);
        // Unlike the pass-only case in matrixSingle, the event is consumed here, and the volume
        // change arrives as one adjustVolume call on the sink.
        expect("pass/short=pass long=next / tap -> volume", c6t.summary(), "actions=[] vol=1 consume=true");
        Harness c6l = new Harness(c6);
        c6l.tap(KEYCODE_VOLUME_UP, 800, 500);
        expect("pass/short=pass long=next / hold -> next", c6l.summary(), "actions=[next] vol=0 consume=true");

        // C7 长按 + 误触的系统重复事件（应被忽略，只触发一次）
        Harness c7 = new Harness(snapOf(map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_PLAY, 500, 300, 3)));
        c7.keyDown(KEYCODE_VOLUME_UP);
        c7.clock.advance(600);
        c7.keyRepeat(KEYCODE_VOLUME_UP, 1);
        c7.keyRepeat(KEYCODE_VOLUME_UP, 2);
        c7.clock.advance(100);
        c7.keyUp(KEYCODE_VOLUME_UP);
        c7.clock.advance(300);
        expect("long + stray repeat -> fired once", c7.summary(), "actions=[play] vol=0 consume=true");

        // C8 短按+长按 + 误触重复（短按应正常触发，额外重复事件不破坏）
        Harness c8 = new Harness(snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT),
                map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_PLAY)));
        // This auto-repeat arrives at 200 ms, before the long threshold. It must not stop the up
        // event from resolving as a short.
        c8.keyDown(KEYCODE_VOLUME_UP);
        c8.clock.advance(200);
        c8.keyRepeat(KEYCODE_VOLUME_UP, 1);
        c8.keyUp(KEYCODE_VOLUME_UP);
        c8.clock.advance(300);
        expect("short + stray repeat -> short once", c8.summary(), "actions=[next] vol=0 consume=true");

        // C9 只配长按（未配任何 short）+ 快速点一下 -> 啥都不触发、音量正常
        Harness c9 = new Harness(snapOf(map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_NEXT)));
        // With only a long mapping, a quick tap is still consumed, and it turns into one volume
        // call.
        c9.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("long-only / quick tap -> volume", c9.summary(), "actions=[] vol=1 consume=true");
    }

    // ---------- 类3：时间边界 / 防误触精度 ----------

    private void matrixTiming() {
        // T1 双击 window=300：间隔 250 命中，350 不命中
        Snapshot d300 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_DOUBLE, ACTION_PREV, 500, 300, 3));
        // The gap is measured from up to the next down. A 250 ms gap is inside the 300 ms window,
        // and 350 ms is outside it.
        Harness t250 = new Harness(d300);
        t250.tap(KEYCODE_VOLUME_UP, 80, 250);
        t250.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("timing double 300ms / gap 250 -> hit", t250.summary(), "actions=[previous] vol=0 consume=true");
        Harness t350 = new Harness(d300);
        t350.tap(KEYCODE_VOLUME_UP, 80, 350);
        t350.tap(KEYCODE_VOLUME_UP, 80, 500);
        // A missed double still consumes both taps and fires nothing, so neither tap adjusts the
        // volume.
        expect("timing double 300ms / gap 350 -> miss", t350.summary(), "actions=[] vol=0 consume=true");

        // T2 双击 window=600：间隔 500 仍命中
        Snapshot d600 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_DOUBLE, ACTION_NEXT, 500, 600, 3));
        Harness t600 = new Harness(d600);
        // A 500 ms gap only counts as a double because this mapping widens the window to 600 ms.
        t600.tap(KEYCODE_VOLUME_UP, 80, 500);
        t600.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("timing double 600ms / gap 500 -> hit", t600.summary(), "actions=[next] vol=0 consume=true");

        // T3 长按阈值 longMs=500：hold 450 -> 仍是短按；hold 560 -> 长按
        Snapshot l500 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT),
                map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_TOGGLE, 500, 300, 3));
        Harness h450 = new Harness(l500);
        // A 450 ms hold is just under the 500 ms threshold, and 560 ms below is just over it.
        h450.tap(KEYCODE_VOLUME_UP, 450, 500);
        expect("timing long 500ms / hold 450 -> short", h450.summary(), "actions=[next] vol=0 consume=true");
        Harness h560 = new Harness(l500);
        h560.tap(KEYCODE_VOLUME_UP, 560, 500);
        expect("timing long 500ms / hold 560 -> long", h560.summary(), "actions=[play_pause] vol=0 consume=true");

        // T4 长按阈值 longMs=1200：hold 800 -> 短按；hold 1300 -> 长按
        Snapshot l1200 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT),
                map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_PREV, 1200, 300, 3));
        Harness h800 = new Harness(l1200);
        // With longMs at 1200, an 800 ms hold that was long by default now counts as short.
        h800.tap(KEYCODE_VOLUME_UP, 800, 500);
        expect("timing long 1200ms / hold 800 -> short", h800.summary(), "actions=[next] vol=0 consume=true");
        Harness h1300 = new Harness(l1200);
        h1300.tap(KEYCODE_VOLUME_UP, 1300, 500);
        expect("timing long 1200ms / hold 1300 -> long", h1300.summary(), "actions=[previous] vol=0 consume=true");

        // T5 重复 repeatCount=2 边界：2 次命中
        Snapshot r2 = snapOf(map(KEY_NAME_VOLUME_UP, PRESS_REPEAT, ACTION_PAUSE, 500, 300, 2));
        // A repeat count of 2 fires after the second tap, with no double mapping competing.
        Harness r2t = new Harness(r2);
        r2t.tap(KEYCODE_VOLUME_UP, 80, 110);
        r2t.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("timing repeat x2 -> hit", r2t.summary(), "actions=[pause] vol=0 consume=true");
    }

    // ---------- 类4：规则级 ----------

    private void matrixRules() {
        // 规则优先级：同键同类型，priority 大的先匹配 -> next
        Rule hi = rule("hi", true, 5, Arrays.asList(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT)));
        Rule lo = rule("lo", true, 0, Arrays.asList(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_PREV)));
        Harness rp = new Harness(snapshot(true, Arrays.asList(hi, lo)));
        rp.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("rule priority -> next", rp.summary(), "actions=[next] vol=0 consume=true");

        // 规则开关：禁用后走透传
        Rule off = rule("off", false, 9, Arrays.asList(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT)));
        // A disabled rule is ignored even at priority 9, so the key passes through unconsumed.
        Harness ro = new Harness(snapshot(true, Collections.singletonList(off)));
        ro.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("rule disabled -> passthrough", ro.summary(), "actions=[] vol=0 consume=false");

        // 总开关：全局关闭 -> 透传
        Rule on = rule("on", true, 0, Arrays.asList(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT)));
        // The snapshot flag switches everything off even though the rule inside is enabled.
        Harness gm = new Harness(snapshot(false, Collections.singletonList(on)));
        gm.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("master off -> passthrough", gm.summary(), "actions=[] vol=0 consume=false");

        // 未映射键：只配了音量下，按音量上 -> 透传
        Harness un = new Harness(snapOf(map(KEY_NAME_VOLUME_DOWN, PRESS_SHORT, ACTION_NEXT)));
        un.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("key not mapped -> passthrough", un.summary(), "actions=[] vol=0 consume=false");

        // 双键各映射：up short -> next；down short -> previous
        Harness both = new Harness(snapOf(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT),
                map(KEY_NAME_VOLUME_DOWN, PRESS_SHORT, ACTION_PREV)));
        // A 300 ms gap separates taps on two different keys. Each key resolves to its own action
        // in order.
        both.tap(KEYCODE_VOLUME_UP, 80, 300);
        both.tap(KEYCODE_VOLUME_DOWN, 80, 500);
        expect("both keys -> own action", both.summary(), "actions=[next, previous] vol=0 consume=true");

        // 拆分规则：同一组合拆成两条规则各管一种模式，应各自生效。
        // 规则1（较高优先级）只管音量上短按 -> next；规则2 只管音量上长按 -> previous。
        Rule r1 = rule("short-next", true, 5, Arrays.asList(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT)));
        Rule r2 = rule("long-prev", true, 0, Arrays.asList(map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_PREV)));
        // Short and long mappings for one key come from two different rules. Each gesture must
        // pick the mapping for its own press type.
        Harness split = new Harness(snapshot(true, Arrays.asList(r1, r2)));
        split.tap(KEYCODE_VOLUME_UP, 80, 300);   // 短按
        split.tap(KEYCODE_VOLUME_UP, 800, 500);  // 长按
        expect("split rules: short from r1, long from r2",
                split.summary(), "actions=[next, previous] vol=0 consume=true");
        // 音量下：低优先级规则配双击、高优先级规则配短按——双击时应触发双击 -> play_pause
        Rule r3 = rule("double-play", true, 0, Arrays.asList(map(KEY_NAME_VOLUME_DOWN, PRESS_DOUBLE, ACTION_TOGGLE)));
        Rule r4 = rule("short-play", true, 5, Arrays.asList(map(KEY_NAME_VOLUME_DOWN, PRESS_SHORT, ACTION_PLAY)));
        // The higher-priority short rule is listed first. A double tap must still reach the
        // lower-priority double mapping instead of firing two shorts.
        Harness split2 = new Harness(snapshot(true, Arrays.asList(r4, r3)));
        split2.tap(KEYCODE_VOLUME_DOWN, 80, 100);
        split2.tap(KEYCODE_VOLUME_DOWN, 80, 500);
        expect("split rules: double from r2 wins over r1 short",
                split2.summary(), "actions=[play_pause] vol=0 consume=true");
        // 同键同模式：较高优先级的 pass_through 直接透传，低优先级的 next 不触发。
        Rule rPass = rule("short-pass", true, 9, Arrays.asList(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_PASS)));
        Rule rNext = rule("short-next-lo", true, 0, Arrays.asList(map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT)));
        // In contrast to the split cases, both rules map the same press type. The higher-priority
        // pass_through leaves the event unconsumed, and the lower-priority next never fires.
        Harness tiePass = new Harness(snapshot(true, Arrays.asList(rPass, rNext)));
        tiePass.tap(KEYCODE_VOLUME_UP, 80, 500);
        expect("split rules: higher-priority pass blocks lower rule",
                tiePass.summary(), "actions=[] vol=0 consume=false");

        // 两条规则各绑不同包名、同键不同模式，每次触发记录的包名应跟随各自规则。
        Rule appA = ruleWithPkgs("a", 5, map(KEY_NAME_VOLUME_UP, PRESS_SHORT, ACTION_NEXT), "com.a");
        Rule appB = ruleWithPkgs("b", 0, map(KEY_NAME_VOLUME_UP, PRESS_LONG, ACTION_PREV), "com.b");
        Harness split3 = new Harness(snapshot(true, Arrays.asList(appA, appB)));
        // fireLog is compared here instead of summary, so that each action's package list can be
        // checked.
        split3.tap(KEYCODE_VOLUME_UP, 80, 300);
        split3.tap(KEYCODE_VOLUME_UP, 800, 500);
        expect("split rules: pkgs follow their own rule",
                split3.fireLog(), "next@[com.a], previous@[com.b]");
    }

    /**
     * Builds an enabled rule with one condition carrying a single package. Only the packages
     * reported to fire() are checked, not how the condition is evaluated.
     */
    private static Rule ruleWithPkgs(String id, int priority, Mapping m, String pkg) {
        return new Rule(id, id, true, true, priority,
                Collections.singletonList(new Condition("screen_off", true, Collections.singletonList(pkg))),
                Collections.singletonList(m));
    }

    // ---------- 可控虚拟时钟 + 记录型执行端 ----------

    private static final class VirtualClock implements SkEngine.Clock {
        /**
         * Starts at a fixed nonzero uptime. Every time value comes only from advance(), never from
         * the real clock.
         */
        private long now = 100000L;
        private final List<Task> tasks = new ArrayList<>();

        @Override
        public long uptime() {
            return now;
        }

        @Override
        public void postDelayed(Runnable r, long delayMs) {
            // Clamping to at least 1 ms means a task posted with zero delay is never due at the
            // current instant. It runs on a later advance step.
            tasks.add(new Task(r, now + Math.max(1, delayMs)));
        }

        @Override
        public void remove(Runnable r) {
            // Removal compares by identity and drops every queued entry for that Runnable.
            Iterator<Task> it = tasks.iterator();
            while (it.hasNext()) {
                if (it.next().runnable == r) {
                    it.remove();
                }
            }
        }

        /**
         * Tasks are run one at a time in order of their due times. Tasks posted by a callback are
         * seen on the next loop pass if they fall due before the target. For example, advance(500)
         * from 100000 with a task due at 100300 runs that task while now is 100300, then leaves
         * now at 100500.
         */
        void advance(long ms) {
            long target = now + ms;
            while (true) {
                Task next = null;
                for (Task t : tasks) {
                    // The strict < comparison means that of tasks due at the same time, the one
                    // queued first runs first.
                    if (t.due <= target && (next == null || t.due < next.due)) {
                        next = t;
                    }
                }
                if (next == null) {
                    break;
                }
                // The task is dequeued before it runs, so a callback that reposts or removes tasks
                // cannot make the same entry run twice.
                tasks.remove(next);
                // Setting now to the due time first makes uptime() inside the callback return the
                // time the task was scheduled for.
                now = next.due;
                next.runnable.run();
            }
            now = target;
        }

        private static final class Task {
            final Runnable runnable;
            final long due;

            Task(Runnable runnable, long due) {
                this.runnable = runnable;
                this.due = due;
            }
        }
    }

    /**
     * Records every fire() call in order. The pkgs list runs in parallel with actions, indexed the
     * same way.
     */
    private static final class Recorder implements SkEngine.ActionSink {
        final List<String> actions = new ArrayList<>();
        final List<List<String>> pkgs = new ArrayList<>();
        int volume;

        @Override
        public void fire(String action, List<String> packages) {
            actions.add(action);
            // A copy of the packages is stored, and a null list is recorded as empty.
            pkgs.add(new ArrayList<>(packages == null ? Collections.<String>emptyList() : packages));
        }

        @Override
        public void adjustVolume(int keyCode) {
            // Ignores keyCode and counts calls only, so vol=1 means one adjustment in either direction.
            volume++;
        }

        /**
         * Produces text such as "next@[com.a], previous@[com.b]", pairing each action with its
         * package list.
         */
        String fireLog() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < actions.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(actions.get(i)).append('@').append(pkgs.get(i));
            }
            return sb.toString();
        }
    }
}
