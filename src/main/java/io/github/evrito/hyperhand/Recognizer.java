/*
 * Decides, from one touch trajectory, whether a downward swipe should trigger one-handed mode. It
 * records points in three parallel fixed-size arrays and halves them when full. finish() turns the
 * arrays into pixel-to-dp features (distance, peak and average speed, end gap, monotonicity). It
 * then applies ordered hard rejections and, unless endBoost is on, a min-of-scores confidence over
 * a fast path A and a slow path B. begin() must run before add(), and finish() ends a gesture: its
 * result holds the reason key, which text() maps to display text.
 */
package io.github.evrito.hyperhand;

import java.util.Locale;

/**
 * 单手手势识别 —— 纯数据判定器。
 * ① 本文件只吃「采样点序列」+「Cfg」+「Cfg.Screen」。
 * ② 采样由 begin()/add() 喂入;finish() 一次性给出带理由的判定。
 * ③ 判定按「先剔除硬否决 → 再算置信度 → 阈值收口」。
 * ④ 速度同时算各滑动窗口内的峰值速度(vPeak)和整条轨迹的平均速度(vAvg)。
 *
 * 采样容量固定为 CAP,满了就 2 合 1 抽稀。
 */
final class Recognizer {

    /** 采样容量;满了 2 点合 1。 */
    private static final int CAP = 192;

    // 原始采样点(0~n-1),时间为相对 t0 的毫秒;满容量时只保留偶数下标的点。
    private final float[] ts = new float[CAP];
    /**
     * Parallel arrays: index i in ts, xs and ys describes the same sample, and only the first n
     * entries are valid.
     */
    private final float[] xs = new float[CAP];
    private final float[] ys = new float[CAP];
    private int n;
    /**
     * Absolute time of the first sample, subtracted in add() so that ts holds small relative
     * millisecond values.
     */
    private long t0;
    /**
     * Raw position of the most recent input, kept even when add() only overwrites a sample;
     * finish() re-feeds it as the lift point.
     */
    private float lastX, lastY;

    /** 判定结果 + 理由(触发/排除都有原因)。 */
    static final class Result {
        boolean trigger;
        float dyDp, dxDp, vPeakDp, vAvgDp, monotonic, endGapDp, conf;
        int durMs, samples;
        /**
         * Stays '-' on every rejection; set to 'E', 'A' or 'B' only once the matching branch
         * scores the gesture.
         */
        char path = '-';
        boolean stillAtEnd;
        float downX, downY, upX, upY;       // 起落点(绝对像素)
        String reason = R_TOO_FEW;

        /** 一行诊断:固定 key=value、稳定顺序。 */
        String oneLine() {
            // Locale.US keeps '.' as the decimal separator whatever the device locale; path,
            // reason and the down/up points are not printed.
            return String.format(Locale.US,
                    "dy=%.1fdp dx=%.1fdp end=%.1fdp dur=%dms vavg=%.0f vpeak=%.0f mono=%.2f conf=%.2f n=%d%s",
                    dyDp, dxDp, endGapDp, durMs, vAvgDp, vPeakDp, monotonic, conf, samples,
                    stillAtEnd ? " still" : "");
        }
    }

    void begin(long tMs, float x, float y) {
        n = 0;
        t0 = tMs;
        lastX = x; lastY = y;
        push(0f, x, y);         // 起点作第 0 采样(dt=0)
    }

    /**
     * 喂入一点。时间夹到 ≥0;时间戳未前进时只更新末采样点。
     * 容量满:先原地保留偶数下标抽稀(首点永远保留),再 push。
     */
    void add(long tMs, float x, float y) {
        lastX = x; lastY = y;
        // Without a prior begin(), the first add() becomes the time origin.
        if (n == 0) t0 = tMs;
        float dt = tMs - t0;
        if (dt < 0f) dt = 0f;
        // Equal or earlier timestamps never create a sample, so ts stays strictly increasing after
        // index 0, which the window scans in finish() rely on.
        if (n > 0 && dt <= ts[n - 1]) {   // 时间戳未前进 → 更新末采样位置
            xs[n - 1] = x; ys[n - 1] = y;
            return;
        }
        // With CAP 192, decimation leaves 96 samples and push adds the 97th, so time resolution
        // halves each time the buffer fills.
        if (n == CAP) decimate();            // 2 合 1,腾出约一半空间
        push(dt, x, y);
    }

    private void push(float t, float x, float y) {
        if (n >= CAP) return;
        ts[n] = t; xs[n] = x; ys[n] = y; n++;
    }

    /** 满容量 2 合 1:写游标 w ≤ 读游标 r → 原地无覆写安全;保留偶数下标的点(含首点)。 */
    private void decimate() {
        int w = 0;
        // For n = 192 it copies indices 0, 2, …, 190, so the old last point (191) is dropped and w
        // ends at 96.
        for (int r = 0; r < n; r += 2, w++) { ts[w] = ts[r]; xs[w] = xs[r]; ys[w] = ys[r]; }
        n = w;
    }

    int size() { return n; }
    float lastX() { return lastX; }
    float lastY() { return lastY; }

    /**
     * 最终判定。
     *
     * ① 先把不像下拉的轨迹剔掉;再用连续特征生成置信度。
     * ② 门槛取自 Cfg。
     * ③ conf 把距离、速度、斜率、单调性折进去;硬错误直接排除。
     */
    Result finish(long tMs, Cfg cfg, Cfg.Screen s) {
        Result r = new Result();
        // Re-feeding lastX/lastY at tMs either appends a lift sample or, if time has not advanced,
        // only rewrites the last sample's position.
        add(tMs, lastX, lastY);                 // 抬手点补一采
        // Pixel distances are divided by density to get dp; a non-positive density falls back to
        // 3.
        float dpX = s.density > 0 ? s.density : 3f;
        r.samples = n;

        if (n < 2) { r.reason = R_TOO_FEW; return r; }
        r.downX = xs[0]; r.downY = ys[0];
        int last = n - 1;
        r.upX = xs[last]; r.upY = ys[last];
        float totalDy = ys[last] - ys[0];
        float totalDx = xs[last] - xs[0];
        int totalDur = Math.max(0, Math.round(ts[last] - ts[0]));
        r.dyDp = totalDy / dpX;
        r.dxDp = totalDx / dpX;
        r.durMs = totalDur;
        // Distance from the lift point to the screen's bottom edge in dp, floored at 0 and capped
        // at 999.
        r.endGapDp = clamp((s.height - ys[last]) / dpX, 0f, 999f);

        // Two samples are enough to fill in the geometry for diagnostics but not to judge the
        // gesture.
        if (n < 3) { r.reason = R_TOO_FEW; return r; }
        if (totalDur <= 0) { r.reason = R_NOT_DOWN; return r; }

        // 速度特征:vAvg=整体下滑均速,vPeak=各滑动窗口内的最大下滑速度
        int win = Math.max(20, cfg.velWindowMs);
        float vPeakDp = 0f;
        for (int i = 1; i < n; i++) {
            // j walks back to the earliest sample within win ms of i, but never past i-1, so a gap
            // longer than win still gives a one-step window; e.g. win 80 with 16 ms spacing and
            // ts[i] = 96 stops at ts[j] = 16.
            int j = i - 1;
            while (j > 0 && ts[i] - ts[j - 1] <= win) j--;
            float dt = ts[i] - ts[j];
            // With win 80 the floor is 24 ms; with win 40 it is 20 ms.
            if (dt < Math.min(win * 0.5f, 24f)) continue;   // 防微小 dt 把速度峰放大
            // Downward speed in dp per second; upward windows are negative and never raise the
            // peak.
            float v = (ys[i] - ys[j]) * 1000f / dt / dpX;
            if (v > vPeakDp) vPeakDp = v;
        }
        r.vPeakDp = clamp(vPeakDp, 0f, cfg.maxVelocityDp);
        // Unlike vPeak, the average keeps its sign, so a net upward drag yields a negative value.
        r.vAvgDp = clamp(totalDy * 1000f / totalDur / dpX, -cfg.maxVelocityDp, cfg.maxVelocityDp);

        // 末段速度:窗口前端→末点的纵向速度(负值=抬手前回拉)
        int t0i = last;
        while (t0i > 0 && ts[last] - ts[t0i - 1] <= win) t0i--;
        float tail = ts[last] - ts[t0i];
        // A tail shorter than 16 ms counts as speed 0, so it cannot trigger the reverse rejection.
        float endVelDp = tail >= 16f ? (ys[last] - ys[t0i]) * 1000f / tail / dpX : 0f;

        // 单调性 = 净下移 / 累计纵向路程
        float pathY = 0f;
        for (int i = 1; i < n; i++) pathY += Math.abs(ys[i] - ys[i - 1]);
        // E.g. down 100 px, up 20, down 20 gives path 140 and net 100, so monotonic ≈ 0.71.
        r.monotonic = pathY <= 0.001f ? 0f : clamp(totalDy / pathY, 0f, 1f);
        r.stillAtEnd = totalDur > 150 && tailStill(win * 2f, dpX);   // 抬手前停住

        // 硬门槛:否掉明显不是单手下拉的形态
        if (totalDy <= 0) { r.reason = R_NOT_DOWN; return r; }
        // The denominator is at least 1 px, so a sub-pixel dy cannot blow the ratio up.
        float slope = Math.abs(totalDx) / Math.max(totalDy, 1f);
        if (slope > cfg.maxSlope) { r.reason = R_LATERAL; return r; }
        if (r.monotonic < cfg.minMonotonic) { r.reason = R_BACKTRACK; return r; }
        // Pulling back at the end is tolerated when the trajectory is otherwise at least 92%
        // monotonic.
        if (endVelDp < -25f && r.monotonic < 0.92f) { r.reason = R_REVERSE; return r; }
        // A non-positive maxDurationMs disables the duration limit.
        if (cfg.maxDurationMs > 0 && totalDur > cfg.maxDurationMs) { r.reason = R_TOO_LONG; return r; }
        boolean inEnd = r.endGapDp <= cfg.endZoneDp;
        if (cfg.endBoost) {
            // endBoost:抬手点必须落在底边区域,满足最小距离/时长即触发
            if (!inEnd) { r.reason = R_NOT_AT_BOTTOM; return r; }
            // Past these minimal checks, endBoost sets conf to 1 and skips minConfidence
            // altogether.
            if (r.dyDp < 4f || totalDur < 40) { r.reason = R_TOO_SHORT; return r; }
            r.conf = 1f;
            r.path = 'E';
            r.trigger = true;
            r.reason = R_OK;
            return r;
        } else {
            // When the slow path is enabled, the smaller of the two distance thresholds applies;
            // the gesture is rejected below 60% of it.
            float minNeed = Math.min(cfg.minDyDp, cfg.slowEnabled ? cfg.slowDyDp : cfg.minDyDp);
            if (r.dyDp < minNeed * 0.6f) { r.reason = R_TOO_SHORT; return r; }
            // conf = 距离、速度、斜率、单调性各分项取最小;A=快滑路径,B=慢滑路径
            double slopeScore = clamp(slope / Math.max(cfg.maxSlope, 0.01f) <= 0.6d
                    ? 1d
                    : 1d - (slope / Math.max(cfg.maxSlope, 0.01f) - 0.6d) / 0.4d, 0d, 1d);
            // Maps monotonic from minMonotonic…1 onto 0.7…1; e.g. min 0.8 and value 0.9 give 0.85.
            double monoScore = clamp(cfg.minMonotonic >= 0.999f
                            ? 1d
                            : 0.7d + (r.monotonic - cfg.minMonotonic)
                            / Math.max(0.001d, 1d - cfg.minMonotonic) * 0.3d,
                    0.7d, 1d);
            double pathAConf = Math.min(
                    Math.min(ratio(r.dyDp, cfg.minDyDp), ratio(r.vPeakDp, cfg.minVelDp)),
                    Math.min(slopeScore, monoScore));
            // The slow path swaps peak speed for average speed and uses slowDyDp as its distance
            // threshold.
            double pathBConf = cfg.slowEnabled
                    ? Math.min(
                    Math.min(ratio(r.dyDp, cfg.slowDyDp), ratio(r.vAvgDp, cfg.minAvgVelDp)),
                    Math.min(slopeScore, monoScore))
                    : 0d;
            double conf = Math.max(pathAConf, pathBConf);
            // A tie reports path 'A'.
            r.path = pathAConf >= pathBConf ? 'A' : 'B';
            if (cfg.adaptive) {
                // Adds up to +0.06 for durations of 100 ms or less, scaled between 100 and 300 ms
                // (200 ms gives +0.03); subtracts up to 0.06, reaching it at 1200 ms.
                if (totalDur <= 300) conf += 0.06d * clamp((300 - totalDur) / 200d, 0d, 1d);
                else if (totalDur >= 700) conf -= 0.06d * clamp((totalDur - 700) / 500d, 0d, 1d);
            }
            if (r.stillAtEnd) conf *= 0.75d;
            r.conf = (float) clamp(conf, 0d, 1d);
            if (r.conf < cfg.minConfidence) {
                // Reported as too slow only when both speeds are under 60% of their thresholds;
                // otherwise as low confidence.
                r.reason = r.vPeakDp < cfg.minVelDp * 0.6f && r.vAvgDp < cfg.minAvgVelDp * 0.6f ? R_TOO_SLOW : R_LOW_CONF;
                return r;
            }
            r.trigger = true;
            r.reason = R_OK;
            return r;
        }
    }

    /** 判定理由键。中文文案由 text() 给出。 */
    static final String R_OK = "ok";
    static final String R_TOO_FEW = "too_few_samples";
    static final String R_NOT_DOWN = "not_downward";
    static final String R_TOO_SHORT = "too_short";
    static final String R_LATERAL = "lateral";
    static final String R_BACKTRACK = "backtrack";
    static final String R_REVERSE = "reverse_at_end";
    static final String R_TOO_SLOW = "too_slow";
    static final String R_TOO_LONG = "too_long";
    static final String R_LOW_CONF = "low_confidence";
    static final String R_NOT_AT_BOTTOM = "not_at_bottom";

    /**
     * Besides the R_ constants this also covers other keys used elsewhere; any unknown key is
     * returned as-is.
     */
    static String text(String key) {
        if (R_OK.equals(key)) return "已触发单手模式";
        if (R_TOO_FEW.equals(key)) return "采样点太少，无法判定";
        if (R_NOT_DOWN.equals(key)) return "方向不是向下";
        if (R_TOO_SHORT.equals(key)) return "下滑距离太短";
        if (R_LATERAL.equals(key)) return "横向偏移过大，判定为斜滑";
        if (R_BACKTRACK.equals(key)) return "轨迹来回，判定为误触";
        if (R_REVERSE.equals(key)) return "抬手前反向回拉";
        if (R_TOO_SLOW.equals(key)) return "速度不足";
        if (R_TOO_LONG.equals(key)) return "手势时间过长";
        if (R_LOW_CONF.equals(key)) return "综合置信度不足";
        if (R_NOT_AT_BOTTOM.equals(key)) return "抬手点没拖到屏幕底边，按页面滑动处理";
        if ("shade".equals(key)) return "检测到通知/控制中心下拉，让位原生";
        if ("cooldown".equals(key)) return "冷却期内";
        if ("not_in_zone".equals(key)) return "起手点不在触发区";
        if ("cancel".equals(key)) return "事件被取消";
        if ("multi_touch".equals(key)) return "多指手势";
        if ("landscape".equals(key)) return "横屏不触发";
        if ("keyguard".equals(key)) return "锁屏状态";
        if ("active".equals(key)) return "单手模式已激活";
        if ("disabled".equals(key)) return "模块未启用";
        return key;
    }

    /** 末段停住:末点距窗口前端的纵向位移 < 2dp。 */
    private boolean tailStill(float span, float dpX) {
        if (n < 2) return false;
        int t0i = n - 1;
        while (t0i > 0 && ts[n - 1] - ts[t0i - 1] <= span) t0i--;
        // Uses the same back-walk as the tail-speed window, but over the span given by the caller.
        return Math.abs(ys[n - 1] - ys[t0i]) / dpX < 2f;
    }

    /**
     * 分段得分:低于阈值的 45% 为 0,到阈值为 1,中间按 smoothstep 过渡;阈值 ≤0 直接满分。
     */
    private static double ratio(double value, double threshold) {
        // E.g. threshold 100: a value of 45 or less scores 0, 72.5 scores 0.5, and 100 or more
        // scores 1.
        if (threshold <= 0d) return 1d;
        return smooth(threshold * 0.45d, threshold, value);
    }

    private static double smooth(double lo, double hi, double x) {
        // A degenerate range becomes a hard step at hi.
        if (hi <= lo) return x >= hi ? 1d : 0d;
        double z = clamp((x - lo) / (hi - lo), 0d, 1d);
        // Smoothstep 3z² − 2z³, whose slope is zero at both ends.
        return z * z * (3d - 2d * z);
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
