/*
 * Loads the gesture tuner's settings from Settings.Global keys into a Cfg snapshot, clamping each
 * value to a fixed range and falling back to built-in defaults or the recognition mode's preset
 * when a key is missing or unparsable. get hands out one shared snapshot for 800 ms of uptime, and
 * invalidate makes the next get reload. Screen caches display metrics for 3 s, supplies the
 * density used for dp conversions and decides whether a touch point lies in the bottom trigger
 * zone. migrateIfNeeded copies a legacy px/s velocity into the dp/s key, and markAlive and aliveTs
 * write and read wall-clock heartbeat timestamps per host package.
 */
package io.github.evrito.hyperhand;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

/**
 * 配置中心：
 *  - 所有配置项均存放在 Settings.Global 的 oh_tuner_* key 下
 *  - 触发区：以屏幕中心为基准向左右展开的宽度比 widthRatio + 中心偏移 zoneBias
 *  - 识别模式一键预设（自然 / 灵敏 / 防误触）+ 手动覆盖
 */
final class Cfg {

    // ===== 核心开关 =====
    static final String K_ENABLED          = "oh_tuner_enabled";
    static final String K_MONITOR_ENABLED  = "oh_tuner_monitor_enabled";
    static final String K_DEBUG            = "oh_tuner_debug";
    static final String K_ALIVE_SYSUI      = "oh_tuner_alive_sysui";
    static final String K_ALIVE_LAUNCHER   = "oh_tuner_alive_launcher";
    static final String K_LAST_DOWN        = "oh_tuner_last_down";
    static final String K_LAST_GESTURE     = "oh_tuner_last_gesture";
  static final String K_ACTION            = "oh_tuner_action";

    // ===== 触发区与距离/方向 =====
    static final String K_ZONE_DP          = "oh_tuner_zone_dp";
    static final String K_ZONE_BIAS        = "oh_tuner_zone_bias";     // 区域中心偏移（占屏宽比，-0.5~0.5）
    static final String K_WIDTH_RATIO      = "oh_tuner_width_ratio";   // 区域宽度比（占屏宽）
  static final String K_MIN_DY_DP        = "oh_tuner_min_dy_dp";     // 最小下滑距离（dp）
  static final String K_MAX_SLOPE        = "oh_tuner_max_slope";
  static final String K_END_BOOST        = "oh_tuner_end_boost";     // 收口阶段专用识别
  static final String K_END_ZONE_DP      = "oh_tuner_end_zone_dp";   // 收口专用识别距屏底高度

    // ===== 速率阈值 =====
    // 用户可见/可编辑项统一成 dp/s；旧版 px/s key 按 density 换算。
    static final String K_MIN_VELOCITY     = "oh_tuner_min_velocity_px_s";    // 旧版 px/s
    /**
     * When this key holds a non-blank value, load uses it and ignores the legacy px/s key
     * entirely.
     */
    static final String K_MIN_VEL_DP       = "oh_tuner_min_velocity_dp_s";    // dp/s
    static final String K_SLOW_DY_DP       = "oh_tuner_slow_dy_dp";
    static final String K_MIN_AVG_VEL      = "oh_tuner_min_avg_velocity";     // 低速通道平均速度，dp/s
    static final String K_MAX_VELOCITY     = "oh_tuner_max_velocity";         // 速度上限，dp/s
    static final String K_VEL_WINDOW_MS    = "oh_tuner_velocity_window_ms";   // 速度样本窗口（ms）

    // ===== 行为 =====
  static final String K_COOLDOWN_MS      = "oh_tuner_cooldown_ms";
  static final String K_MAX_DURATION_MS  = "oh_tuner_max_duration_ms";
    static final String K_SHADE_GUARD      = "oh_tuner_shade_guard";
    static final String K_CLAIM_ZONE       = "oh_tuner_claim_zone";
    static final String K_LAUNCHER_HOT_DP  = "oh_tuner_launcher_hot_dp";

    // ===== 识别链（扩展）=====
    static final String K_MODE             = "oh_tuner_recognition_mode";     // 0 自然 / 1 灵敏 / 2 防误触
    static final String K_SLOW_ENABLED     = "oh_tuner_slow_enabled";
  static final String K_MIN_MONOTONIC    = "oh_tuner_min_monotonic";
    static final String K_MIN_CONFIDENCE   = "oh_tuner_min_confidence";
    static final String K_ADAPTIVE         = "oh_tuner_enable_adaptive_threshold";

    // ===== 按屏高比例计算触发区高度 =====
  static final String K_ZONE_RATIO_MODE  = "oh_tuner_zone_ratio_mode";
  static final String K_ZONE_RATIO       = "oh_tuner_zone_ratio";

    // ===== 顶部下拉触发（控制/通知中心分配）=====
    static final String K_TOP_SHADE        = "oh_tuner_top_shade";
  static final String K_TOP_SHADE_DY_DP  = "oh_tuner_top_shade_dy_dp";
    static final String K_TOP_SHADE_SIDE   = "oh_tuner_top_shade_side";

    // ===== 斜向拖拽触发 =====
    static final String K_SLIDE_ENABLED      = "oh_tuner_slide_enabled";
    static final String K_SLIDE_ANGLE_DEG    = "oh_tuner_slide_angle_deg";     // 半开角，默认 60
    static final String K_SLIDE_SLOP_DP      = "oh_tuner_slide_slop_dp";       // 起手缓冲
    static final String K_SLIDE_MIN_TRAVEL_DP= "oh_tuner_slide_min_travel_dp"; // 斜向路径最小累计距离，防止误触

    // ===== 动效 =====
    static final String K_BLUR_BG          = "oh_tuner_blur_bg";
    static final String K_BLUR_RADIUS      = "oh_tuner_blur_radius";   // 模糊半径 dp
    static final String K_BLUR_DIM         = "oh_tuner_blur_dim";      // 背景压暗强度 %
    static final String K_ANIM_SCALE       = "oh_tuner_anim_scale";    // 动画时长倍率（系统 600ms 基准，越大越慢）
    static final String K_ANIM_CURVE       = "oh_tuner_anim_curve";    // 速度曲线预设（0 原生 / 1 舒缓 / 2 柔和 / 3 标准 / 4 迅捷）

    // ===== 常量 =====
    static final int MODE_NATURAL = 0;
    static final int MODE_SENSITIVE = 1;
    static final int MODE_STABLE = 2;

    static final float DEF_ANIM_SCALE = 1.10f;
    static final int DEF_ANIM_CURVE = 3;
    static final float DEF_SLIDE_ANGLE_DEG = 60f;
    static final float DEF_SLIDE_SLOP_DP = 10f;
    static final float DEF_SLIDE_MIN_TRAVEL_DP = 14f;

    // ===== zone / gesture defaults (用户可调) =====
    static final float DEF_END_ZONE_DP = 32f;
    static final float DEF_ZONE_DP = 72f;
    static final float DEF_ZONE_BIAS = 0f;
    static final float DEF_ZONE_RATIO = 0.15f;
    static final float DEF_WIDTH_RATIO = 1.0f;
    static final float DEF_MIN_DY_DP = 12f;
    static final float DEF_MAX_SLOPE = 1.2f;
    static final int DEF_MIN_VELOCITY = 500;
    static final int DEF_MAX_VELOCITY = 4000;
    static final int DEF_VEL_WINDOW_MS = 60;
    static final float DEF_MIN_MONOTONIC = 0.78f;
    static final int DEF_COOLDOWN_MS = 500;
    static final int DEF_MAX_DURATION_MS = 0;
    static final float DEF_LAUNCHER_HOT_DP = 0f;
    static final float DEF_BLUR_RADIUS = 24f;
    static final float DEF_BLUR_DIM = 12f;

    // ===== preset table =====
    static final class Preset {
        final float minDyDp; final float velLowDp;
        final float slowDyDp; final float slowLowDp;
        final float confidence;
        /**
         * Arguments map by position: d to minDyDp, vd to velLowDp, sd to slowDyDp, vs to
         * slowLowDp, c to confidence.
         */
        Preset(float d, float vd, float sd, float vs, float c) {
            minDyDp=d; velLowDp=vd; slowDyDp=sd; slowLowDp=vs; confidence=c;
        }
    }
    /**
     * Any mode other than 1 or 2 gets the natural values. Preset values are only fallbacks: load
     * uses them where the matching key is blank, so with mode 1 and no min-dy key minDyDp becomes
     * 8, while an explicit key still wins.
     */
    static Preset preset(int mode) {
        switch (mode) {
            case MODE_SENSITIVE: return new Preset(8f,  40f, 20f, 25f, 0.42f);
            case MODE_STABLE:    return new Preset(18f, 120f, 44f, 70f, 0.60f);
            default:             return new Preset(12f, 60f, 28f, 35f, 0.50f);
        }
    }

    // ===== 配置快照 =====
    boolean enabled = true;
    /**
     * These initial values survive only for fields that load has not yet assigned when its catch
     * block takes over.
     */
    boolean monitorEnabled = true;
    boolean debug = true;
    boolean shadeGuard = true;
    boolean claimZone = true;
    boolean slowEnabled = true;
    boolean adaptive = true;
    boolean blurBg = true;

    int mode = MODE_NATURAL;

    float zoneDp = DEF_ZONE_DP;
    float zoneBias = DEF_ZONE_BIAS;
    float widthRatio = DEF_WIDTH_RATIO;
    float minDyDp = DEF_MIN_DY_DP;
    float maxSlope = DEF_MAX_SLOPE;

    float minVelDp = 70f;
    float slowDyDp = 28f;
    float minAvgVelDp = 40f;
  float minConfidence = 0.50f;
  float minMonotonic = DEF_MIN_MONOTONIC;

    float maxVelocityDp = DEF_MAX_VELOCITY;
    int velWindowMs = DEF_VEL_WINDOW_MS;
    int cooldownMs = DEF_COOLDOWN_MS;
    int maxDurationMs = DEF_MAX_DURATION_MS;
    float launcherHotDp = DEF_LAUNCHER_HOT_DP;

    float blurRadiusDp = DEF_BLUR_RADIUS;
    float blurDim = DEF_BLUR_DIM;
    float animScale = DEF_ANIM_SCALE;
    int animCurve = DEF_ANIM_CURVE;
    boolean endBoost = true;
    float endZoneDp = DEF_END_ZONE_DP;

    /**
     * With ratio mode on, load derives zoneDp from screen height and the stored zone_dp key is not
     * read.
     */
    boolean zoneRatioMode = true;
    float zoneRatio = DEF_ZONE_RATIO;

    static final float DEF_TOP_SHADE_DY_DP = 36f;
    static final int DEF_TOP_SHADE_SIDE = 0;
    /**
     * load never assigns topShadeDelayMs from settings, so it always keeps this value.
     */
    static final int DEF_TOP_SHADE_DELAY_MS = 120;
    /** 0 = 左侧通知 / 右侧控制，1 = 总是通知中心，2 = 总是控制中心。 */
    static final int TOP_SIDE_SPLIT = 0;
    static final int TOP_SIDE_NOTIFY = 1;
    static final int TOP_SIDE_CONTROL = 2;

    boolean topShade = true;
    float topShadeDyDp = DEF_TOP_SHADE_DY_DP;
    int topShadeSide = DEF_TOP_SHADE_SIDE;
    int topShadeDelayMs = DEF_TOP_SHADE_DELAY_MS;
    boolean slideEnabled = true;
    float slideAngleDeg = DEF_SLIDE_ANGLE_DEG;
    float slideSlopDp = DEF_SLIDE_SLOP_DP;
    float slideMinTravelDp = DEF_SLIDE_MIN_TRAVEL_DP;

    static final int ANIM_CURVE_NATIVE = 0;
    static final int ANIM_CURVE_SOFT = 1;
    static final int ANIM_CURVE_SMOOTH = 2;
    static final int ANIM_CURVE_STANDARD = 3;
    static final int ANIM_CURVE_SNAPPY = 4;
    static final int SYSTEM_ANIM_MS = 600;
    static final String ANIM_CURVE_RAW_DESC = "曲线 ease-out expo（10% 时间 → 50% 位移）";

  static final int END_MIN_DUR_MS = 40;
  static final float END_MIN_DY_DP = 4f;

    // 所有配置 key
    static final String[] ALL_KEYS = {
      K_ENABLED, K_MONITOR_ENABLED, K_ZONE_DP, K_MIN_DY_DP, K_MAX_SLOPE, K_COOLDOWN_MS,
      K_WIDTH_RATIO, K_MAX_DURATION_MS, K_MIN_VELOCITY, K_SHADE_GUARD, K_CLAIM_ZONE,
        K_LAUNCHER_HOT_DP, K_DEBUG,
      K_MODE, K_MIN_VEL_DP, K_SLOW_ENABLED, K_SLOW_DY_DP, K_MIN_AVG_VEL, K_MAX_VELOCITY,
      K_VEL_WINDOW_MS, K_MIN_MONOTONIC, K_MIN_CONFIDENCE, K_ADAPTIVE, K_ZONE_BIAS,
      K_BLUR_BG, K_BLUR_RADIUS, K_BLUR_DIM, K_ANIM_SCALE, K_ANIM_CURVE, K_END_BOOST, K_END_ZONE_DP,
      K_ZONE_RATIO_MODE, K_ZONE_RATIO,
      K_TOP_SHADE, K_TOP_SHADE_DY_DP, K_TOP_SHADE_SIDE,
      K_SLIDE_ENABLED, K_SLIDE_ANGLE_DEG, K_SLIDE_SLOP_DP, K_SLIDE_MIN_TRAVEL_DP
    };
    /**
     * Both names refer to the same array instance. The list leaves out the runtime status keys
     * (both alive keys, last down, last gesture and action) and includes every tunable key.
     */
    static final String[] EDITABLE_KEYS = ALL_KEYS;

    /**
     * Indexed by the ANIM_CURVE_* constants; load clamps animCurve to 0..4, so it always indexes
     * one of these five entries.
     */
    static final String[] ANIM_CURVE_NAMES = {"原生（系统曲线）", "舒缓（smoothstep）", "柔和（ease-out cubic）", "标准（ease-out quart）", "迅捷（ease-out quint）"};
    static final String[] ANIM_CURVE_SHORT  = {"原生", "舒缓", "柔和", "标准", "迅捷"};
    static final String[] ANIM_CURVE_SUMMARIES = {
        "系统自带：10% 时间走完 50% 位移，观感最冲",
        "起手与收尾都减速：10% 只走 3%，位移最均匀，但起手像\"顿一下\"",
        "10% 走 27%、30% 走 66%：中段接近直线，容易觉得机械",
        "10% 走 34%、30% 走 76%：起步果断、尾部从容，推荐",
        "10% 走 41%、30% 走 83%：最接近原生节奏，只是没那么极端"
    };
    /**
     * Indexed by the TOP_SIDE_* constants; topShadeSide is clamped to 0..2 to match the three
     * entries.
     */
    static final String[] TOP_SIDE_NAMES  = {"左侧通知 / 右侧控制", "总是通知中心", "总是控制中心"};
    static final String[] TOP_SIDE_SHORT  = {"左通知右控制", "通知中心", "控制中心"};
    /**
     * Indexed by MODE_* constants; mode is clamped to 0..2 before use.
     */
    static final String[] MODE_NAMES  = {"自然（iPhone 式）", "灵敏", "防误触"};
    static final String[] MODE_SHORT  = {"自然", "灵敏", "防误触"};
    static final String[] MODE_SUMMARIES = {
        "自然连续下滑即可触发，兼顾速度与距离",
        "降低门槛，短距离轻扫也能触发",
        "提高门槛，优先保证页面滚动与系统手势"
    };

    // 设置页下拉的短标签（随界面语言），顺序同 MODE_SHORT / ANIM_CURVE_SHORT / TOP_SIDE_SHORT
    static String[] modeShort(Context c) { return c.getResources().getStringArray(R.array.mode_short); }
    /**
     * These resource arrays must keep the same order and count as the constant arrays so a stored
     * index selects the matching label.
     */
    static String[] animCurveShort(Context c) { return c.getResources().getStringArray(R.array.anim_curve_short); }
    static String[] topSideShort(Context c) { return c.getResources().getStringArray(R.array.top_side_short); }

    // ===== 单例缓存 =====
    private static Cfg sCached;
    /**
     * Uptime of the last load, so wall-clock changes cannot stretch or shorten the cache lifetime.
     */
    private static long sCachedAt;
    // 短缓存，减少频繁读取 Settings.Global。
  private static final long CACHE_TTL_MS = 800L;

    /**
     * Synchronized so concurrent callers share one reload. Every caller within the window receives
     * the same instance, so callers must treat it as read-only. Example: a load at uptime 1000 is
     * reused at 1700, but at 1800 the difference is 800, not under 800, so a fresh load runs.
     */
    static synchronized Cfg get(Context ctx) {
        long now = SystemClock.uptimeMillis();
        Cfg c = sCached;
        if (c != null && (now - sCachedAt) < CACHE_TTL_MS) return c;
        c = load(ctx);
        sCached = c;
        sCachedAt = now;
        return c;
    }

    /** 清缓存，下次 get 时重新读取。 */
    static void invalidate() { sCached = null; }

    /**
     * Always builds a new object, so snapshots already handed out never change underneath their
     * holders.
     */
    private static Cfg load(Context ctx) {
        Cfg c = new Cfg();
        try {
            ContentResolver cr = ctx.getContentResolver();
            c.enabled = boolOf(cr, K_ENABLED, true);
            c.monitorEnabled = boolOf(cr, K_MONITOR_ENABLED, true);
            c.debug = boolOf(cr, K_DEBUG, true);
            c.shadeGuard = boolOf(cr, K_SHADE_GUARD, true);
            c.claimZone = boolOf(cr, K_CLAIM_ZONE, true);
            c.slowEnabled = boolOf(cr, K_SLOW_ENABLED, true);
            c.adaptive = boolOf(cr, K_ADAPTIVE, true);

            // intOf truncates, so "1.9" yields 1; an out-of-range value such as 7 clamps to 2.
            c.mode = (int) clamp(intOf(cr, K_MODE, MODE_NATURAL), 0f, 2f);
            // The preset must be chosen before the threshold reads below, because it supplies
            // their fallbacks.
            Preset p = preset(c.mode);

            c.zoneRatioMode = boolOf(cr, K_ZONE_RATIO_MODE, true);
            // Clamped even when ratio mode is off, so the stored ratio stays in range if the mode
            // is switched on later.
            c.zoneRatio = clamp(floatOf(cr, K_ZONE_RATIO, DEF_ZONE_RATIO), 0.05f, 0.30f);
            if (c.zoneRatioMode) {
                Screen scr = Screen.get(ctx);
                float d = scr.density <= 0f ? 3.0f : scr.density;
                // Example: 2400 px tall, ratio 0.15, density 3 gives 360 px, which is 120 dp; the
                // result is kept within 20..320 dp.
                c.zoneDp = clamp((scr.height * c.zoneRatio) / d, 20f, 320f);
            } else {
                // The manual height range tops out at 200 dp, lower than the 320 dp cap for the
                // ratio-derived height.
                c.zoneDp = clamp(floatOf(cr, K_ZONE_DP, DEF_ZONE_DP), 20f, 200f);
            }
            c.zoneBias = clamp(floatOf(cr, K_ZONE_BIAS, DEF_ZONE_BIAS), -0.5f, 0.5f);
            // Width ratio is never below 0.2 of the screen width, so the zone cannot shrink to
            // nothing.
            c.widthRatio = clamp(floatOf(cr, K_WIDTH_RATIO, DEF_WIDTH_RATIO), 0.2f, 1.0f);
            c.maxSlope = clamp(floatOf(cr, K_MAX_SLOPE, DEF_MAX_SLOPE), 0.2f, 5.0f);
            // Negative values become 0; there is no upper limit.
            c.cooldownMs = Math.max(0, intOf(cr, K_COOLDOWN_MS, DEF_COOLDOWN_MS));
            c.maxDurationMs = Math.max(0, intOf(cr, K_MAX_DURATION_MS, DEF_MAX_DURATION_MS));
            c.launcherHotDp = clamp(floatOf(cr, K_LAUNCHER_HOT_DP, DEF_LAUNCHER_HOT_DP), 0f, 200f);
            c.minMonotonic = clamp(floatOf(cr, K_MIN_MONOTONIC, DEF_MIN_MONOTONIC), 0.2f, 1.0f);
            c.maxVelocityDp = clamp(floatOf(cr, K_MAX_VELOCITY, DEF_MAX_VELOCITY), 300f, 20000f);
            // Truncated to an int after clamping, so the window is always 20..200 ms.
            c.velWindowMs = (int) clamp(intOf(cr, K_VEL_WINDOW_MS, DEF_VEL_WINDOW_MS), 20f, 200f);

            c.minDyDp = clamp(floatOf(cr, K_MIN_DY_DP, p.minDyDp), 1f, 120f);
            // Screen.get never returns a density of 0 or below, so the legacy conversion cannot
            // divide by zero. Example: a legacy 900 px/s at density 3 becomes 300 dp/s. If the
            // legacy key is non-blank but unparsable, intOf returns 0 and the floor becomes 0
            // dp/s.
            float d = Screen.get(ctx).density;
            // dp/s 优先；兼容旧 px/s：若存在旧 key，则按 density 换算为 dp/s。
            if (has(cr, K_MIN_VEL_DP)) c.minVelDp = clamp(floatOf(cr, K_MIN_VEL_DP, p.velLowDp), 0f, 5000f);
            else if (has(cr, K_MIN_VELOCITY)) c.minVelDp = clamp(intOf(cr, K_MIN_VELOCITY, 0) / d, 0f, 5000f);
            else c.minVelDp = p.velLowDp;
            c.slowDyDp = clamp(floatOf(cr, K_SLOW_DY_DP, p.slowDyDp), 1f, 200f);
            // The low-speed channel's average-speed floor falls back to the preset's slowLowDp.
            c.minAvgVelDp = clamp(floatOf(cr, K_MIN_AVG_VEL, p.slowLowDp), 0f, 5000f);
            // Confidence keeps a 0.05 floor, so it never reaches zero.
            c.minConfidence = clamp(floatOf(cr, K_MIN_CONFIDENCE, p.confidence), 0.05f, 1.0f);

            c.blurBg = boolOf(cr, K_BLUR_BG, true);
            c.blurRadiusDp = clamp(floatOf(cr, K_BLUR_RADIUS, DEF_BLUR_RADIUS), 0f, 80f);
            c.blurDim = clamp(floatOf(cr, K_BLUR_DIM, DEF_BLUR_DIM), 0f, 70f);
            c.animScale = clamp(floatOf(cr, K_ANIM_SCALE, DEF_ANIM_SCALE), 0.6f, 2.0f);
            // Kept within the five ANIM_CURVE_* values.
            c.animCurve = (int) clamp(intOf(cr, K_ANIM_CURVE, DEF_ANIM_CURVE), 0f, 4f);
            c.endBoost = boolOf(cr, K_END_BOOST, true);
            c.endZoneDp = clamp(floatOf(cr, K_END_ZONE_DP, DEF_END_ZONE_DP), 8f, 80f);
            c.topShade = boolOf(cr, K_TOP_SHADE, true);
            c.topShadeDyDp = clamp(floatOf(cr, K_TOP_SHADE_DY_DP, DEF_TOP_SHADE_DY_DP), 8f, 120f);
            c.topShadeSide = (int) clamp(intOf(cr, K_TOP_SHADE_SIDE, DEF_TOP_SHADE_SIDE), 0f, 2f);
            c.slideEnabled = boolOf(cr, K_SLIDE_ENABLED, true);
            // The half-angle stays within 15..90 degrees; slop and minimum travel get their own dp
            // ranges below.
            c.slideAngleDeg = clamp(floatOf(cr, K_SLIDE_ANGLE_DEG, DEF_SLIDE_ANGLE_DEG), 15f, 90f);
            c.slideSlopDp = clamp(floatOf(cr, K_SLIDE_SLOP_DP, DEF_SLIDE_SLOP_DP), 2f, 40f);
            c.slideMinTravelDp = clamp(floatOf(cr, K_SLIDE_MIN_TRAVEL_DP, DEF_SLIDE_MIN_TRAVEL_DP), 4f, 60f);
        } catch (Throwable t) {
            // Fields set before the failure keep their loaded values, and the rest keep their
            // initializers.
            Log.w("HyperHand", "load config failed, use defaults", t);
        }
        // Returned even after a failure, so callers always get a usable snapshot.
        return c;
    }

    // ===== 配置迁移 =====
    // 旧 key oh_tuner_min_velocity_px_s 存 px/s，新 key oh_tuner_min_velocity_dp_s 存 dp/s。
    // 把旧值按当前设备 density 转成 dp/s 写入新 key。
    private static volatile boolean sMigrated = false;
    /**
     * The flag is set before any work, so a failed attempt is not retried while the class stays
     * loaded. Example: 500 px/s at density 2.75 is 181.8 dp/s, stored as 182.
     */
    static void migrateIfNeeded(Context ctx) {
        if (sMigrated) return;
        sMigrated = true;
        try {
            ContentResolver cr = ctx.getContentResolver();
            // 已经是 dp/s，跳过
            if (has(cr, K_MIN_VEL_DP)) return;
            // 没旧 key，跳过
            if (!has(cr, K_MIN_VELOCITY)) return;
            // Uses current density, so the stored dp value depends on the device where migration
            // runs.
            float d = Screen.get(ctx).density;
            int oldPx = intOf(cr, K_MIN_VELOCITY, 0);
            int newDp = Math.round(oldPx / d);
            // Stored as a decimal string; load reads it back through floatOf. A write the caller
            // is not permitted to make throws and is logged below.
            Settings.Global.putString(cr, K_MIN_VEL_DP, String.valueOf(newDp));
            HyperHand.log("migrated oh_tuner_min_velocity_px_s=" + oldPx + "px/s -> " + K_MIN_VEL_DP + "=" + newDp + "dp/s");
        } catch (Throwable t) {
            HyperHand.log("migrate config failed: " + t);
        }
    }

    // ===== 类型安全读取 =====
  static boolean boolOf(ContentResolver cr, String key, boolean def) {
        try {
            String v = Settings.Global.getString(cr, key);
            if (v == null || v.length() == 0) return def;
            v = v.trim();
            if ("true".equalsIgnoreCase(v)) return true;
            if ("false".equalsIgnoreCase(v)) return false;
            return ((int) Float.parseFloat(v)) != 0;
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Whitespace-only values count as absent, matching the blank checks of the typed readers.
     */
    static boolean has(ContentResolver cr, String key) {
        try {
            String v = Settings.Global.getString(cr, key);
            return v != null && v.trim().length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns 0 for a missing, blank or non-integer value, so callers can treat 0 as never seen.
     */
    static long aliveTs(Context ctx, String key) {
        try {
            String v = Settings.Global.getString(ctx.getContentResolver(), key);
            if (v == null || v.trim().length() == 0) return 0L;
            return Long.parseLong(v.trim());
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * The launcher package writes the launcher key and every other package writes the system UI
     * key. The value is wall-clock millis, so readers must compare it with currentTimeMillis, not
     * uptime.
     */
    static void markAlive(Context ctx) {
        try {
            String pkg = ctx.getPackageName();
            String key = HyperHand.PKG_LAUNCHER.equals(pkg) ? K_ALIVE_LAUNCHER : K_ALIVE_SYSUI;
            Settings.Global.putString(ctx.getContentResolver(), key, String.valueOf(System.currentTimeMillis()));
        } catch (Throwable ignored) {}
    }

  /**
   * Parses as float and casts, so "12.7" gives 12 and "-3.9" gives -3. The Java cast turns "NaN"
   * into 0 and saturates huge values at the int limits.
   */
  static int intOf(ContentResolver cr, String key, int def) {
        try {
            String v = Settings.Global.getString(cr, key);
            if (v == null || v.length() == 0) return def;
            return (int) Float.parseFloat(v.trim());
        } catch (Throwable t) {
            return def;
        }
    }

  /**
   * NaN and infinite values are rejected and replaced by def, so clamp only sees finite numbers
   * from here.
   */
  static float floatOf(ContentResolver cr, String key, float def) {
        try {
            String v = Settings.Global.getString(cr, key);
            if (v == null || v.length() == 0) return def;
            float f = Float.parseFloat(v.trim());
            return Float.isNaN(f) || Float.isInfinite(f) ? def : f;
        } catch (Throwable t) {
            return def;
        }
    }

  /**
   * NaN maps to min rather than passing through. Callers must pass min no greater than max;
   * otherwise, values above max return max.
   */
  static float clamp(float v, float min, float max) {
        if (Float.isNaN(v)) return min;
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * Single-line summary of the main fields for logging.
     */
    @Override public String toString() {
        return "Cfg{"
                + "mode=" + mode
                + ", enabled=" + enabled + ", monitor=" + monitorEnabled
                + ", zoneDp=" + zoneDp + ", bias=" + zoneBias + ", width=" + widthRatio
                + ", minDy=" + minDyDp
                + ", minVel=" + minVelDp
                + ", slow=" + slowEnabled + "/" + slowDyDp + "/" + minAvgVelDp
                + ", conf=" + minConfidence
                + ", slope=" + maxSlope + ", cooldown=" + cooldownMs
                + ", launcherHotDp=" + launcherHotDp + ", shadeGuard=" + shadeGuard
                + ", claimZone=" + claimZone + ", debug=" + debug
                + ", blurBg=" + blurBg + "/" + blurRadiusDp + "dp/" + blurDim + "%"
        + "}, anim=" + animScale + "x/curve" + animCurve
        + ", endBoost=" + endBoost + "/" + endZoneDp + "dp"
        + ", topShade=" + topShade + "/" + topShadeDyDp + "dp/side" + topShadeSide
        + ", slide=" + slideEnabled + "/" + slideAngleDeg + "deg/" + slideSlopDp + "dp"
        + ", zoneRatio=" + (zoneRatioMode ? (zoneRatio + "(" + zoneDp + "dp)") : "off")
        + "}";
    }

    // ===== 屏幕度量缓存 =====
    static final class Screen {
        /**
         * at is the uptime of the measurement, used for the 3 s cache.
         */
        int width; int height; float density; long at;
        static Screen sInst;
        /**
         * getRealMetrics reports the full display, including system bar areas; if that fails,
         * resource metrics are used instead. A density of 0 or below is replaced by 3.0.
         */
        static synchronized Screen get(Context ctx) {
            long now = SystemClock.uptimeMillis();
            if (sInst != null && (now - sInst.at) < 3000) return sInst;
            Screen s = new Screen();
            try {
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                s.width = dm.widthPixels; s.height = dm.heightPixels; s.density = dm.density;
            } catch (Throwable t) {
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                s.width = dm.widthPixels; s.height = dm.heightPixels; s.density = dm.density;
            }
            if (s.density <= 0f) s.density = 3.0f;
            s.at = now;
            sInst = s;
            return s;
        }
        /**
         * A square screen counts as portrait.
         */
        boolean isLandscape() { return width > height; }
        /**
         * Top edge in pixels. Example: height 2400, zoneDp 72, density 3 gives 2400 - 216 = 2184.
         */
        float zoneTop(Cfg cfg) { return height - cfg.zoneDp * density; }
        /**
         * 区域 x 坐标居中基准 = 屏幕中心 + 偏移；
         * 区域水平范围 = 中心 ± width/2 * widthRatio。
         */
        boolean inTriggerZone(Cfg cfg, float x, float y) {
            // Only the lower bound is checked; any y at or below the top edge counts.
            if (y < zoneTop(cfg)) return false;
            // Example: width 1080, widthRatio 0.5, zoneBias 0.1 gives half 270 and center 648, so
            // x must lie in 378..918. With a large bias, part of the range can fall outside the
            // screen, and only the on-screen part can be touched.
            float half = width * cfg.widthRatio / 2f;
            float center = width / 2f + cfg.zoneBias * width;
            return x >= center - half && x <= center + half;
        }
    }
}
