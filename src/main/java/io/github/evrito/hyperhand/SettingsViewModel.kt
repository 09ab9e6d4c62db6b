/*
 * Holds the editable gesture settings in a StateFlow that is seeded once from Cfg.get and sends
 * them to the SystemUI package as one broadcast of string extras. Callers change settings with
 * lambdas that return a new SettingsValues copy. edit applies the change and broadcasts at once.
 * editSilently and resetDefaults only change local state, so SystemUI sees their changes only
 * after a later commit. commitAnimNow sends just the two animation keys. Booleans travel as
 * "1"/"0" and floats as fixed-precision US-locale text through the companion helpers.
 */
package io.github.evrito.hyperhand

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 设置数据 + 提交（广播给 SystemUI）+ 预设。 */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Read synchronously from Cfg at construction only; nothing in this class reloads it
     * afterwards.
     */
    private val _values = MutableStateFlow(load(app))
    val values: StateFlow<SettingsValues> = _values.asStateFlow()

    /**
     * update applies the block atomically to the current value, retrying if another update raced
     * it. commit then rereads _values.value, so the broadcast carries the state as it is after the
     * block.
     */
    fun edit(block: (SettingsValues) -> SettingsValues) {
        _values.update(block)
        commit()
    }

    /** 只改本地状态、不提交 */
    fun editSilently(block: (SettingsValues) -> SettingsValues) {
        _values.update(block)
    }

    /**
     * Takes one snapshot of the value so that every extra in a broadcast comes from the same
     * state. Each call resends the full key set, not only the changed fields.
     */
    fun commit() {
        val v = _values.value
        val a = getApplication<Application>()
        val i = Intent("io.github.evrito.hyperhand.action.SET").apply {
            // 只投递给 SystemUI
            setPackage("com.android.systemui")
            putExtra("oh_tuner_enabled", flag(v.enabled))
            putExtra("oh_tuner_monitor_enabled", flag(v.monitorEnabled))
            putExtra("oh_tuner_debug", flag(Cfg.get(a).debug))   // debug 不在设置里改，取 Cfg 原值透传
            putExtra("oh_tuner_shade_guard", flag(v.shadeGuard))
            putExtra("oh_tuner_claim_zone", flag(v.claimZone))
            putExtra("oh_tuner_slow_enabled", flag(v.slowEnabled))
            putExtra("oh_tuner_enable_adaptive_threshold", flag(v.adaptive))
            // The Int mode is sent as decimal text, so 0 becomes "0"; animCurve and topShadeSide
            // below are sent the same way.
            putExtra("oh_tuner_recognition_mode", v.mode.toString())
            // With 0 decimals, fmt rounds to a whole number, for example 72.6f becomes "73".
            putExtra("oh_tuner_min_dy_dp", fmt(v.minDyDp, 0))
            putExtra("oh_tuner_min_velocity_dp_s", fmt(v.minVelDp, 0))
            putExtra("oh_tuner_slow_dy_dp", fmt(v.slowDyDp, 0))
            putExtra("oh_tuner_min_avg_velocity", fmt(v.minAvgVelDp, 0))
            // Two decimals keep the confidence as a fraction, for example 0.7f becomes "0.70".
            putExtra("oh_tuner_min_confidence", fmt(v.minConfidence, 2))
            putExtra("oh_tuner_zone_dp", fmt(v.zoneDp, 0))
            putExtra("oh_tuner_zone_ratio_mode", flag(v.zoneRatioMode))
            // The ratio gets three decimals, so a default of 0.15f is sent as "0.150".
            putExtra("oh_tuner_zone_ratio", fmt(v.zoneRatio, 3))
            putExtra("oh_tuner_width_ratio", fmt(v.widthRatio, 2))
            putExtra("oh_tuner_zone_bias", fmt(v.zoneBias, 2))
            putExtra("oh_tuner_max_slope", fmt(v.maxSlope, 1))
            putExtra("oh_tuner_velocity_window_ms", fmt(v.velWindowMs, 0))
            putExtra("oh_tuner_max_velocity", fmt(v.maxVelocityDp, 0))
            putExtra("oh_tuner_min_monotonic", fmt(v.minMonotonic, 2))
            putExtra("oh_tuner_cooldown_ms", fmt(v.cooldownMs, 0))
            putExtra("oh_tuner_launcher_hot_dp", fmt(v.launcherHotDp, 0))
            putExtra("oh_tuner_blur_bg", flag(v.blurBg))
            putExtra("oh_tuner_blur_radius", fmt(v.blurRadiusDp, 0))
            putExtra("oh_tuner_blur_dim", fmt(v.blurDim, 0))
            putExtra("oh_tuner_anim_scale", fmt(v.animScale, 2))
            putExtra("oh_tuner_anim_curve", v.animCurve.toString())
            putExtra("oh_tuner_end_boost", flag(v.endBoost))
            putExtra("oh_tuner_end_zone_dp", fmt(v.endZoneDp, 0))
            putExtra("oh_tuner_top_shade", flag(v.topShade))
            putExtra("oh_tuner_top_shade_dy_dp", fmt(v.topShadeDyDp, 0))
            putExtra("oh_tuner_top_shade_side", v.topShadeSide.toString())
            putExtra("oh_tuner_slide_enabled", flag(v.slideEnabled))
            putExtra("oh_tuner_slide_angle_deg", fmt(v.slideAngleDeg, 0))
            putExtra("oh_tuner_slide_slop_dp", fmt(v.slideSlopDp, 0))
            putExtra("oh_tuner_slide_min_travel_dp", fmt(v.slideMinTravelDp, 0))
        }
        // runCatching drops any exception from sendBroadcast, so commit never throws. A failed
        // send leaves the local state changed with no error reported.
        runCatching { a.sendBroadcast(i) }
    }

    /** 只提交动画参数 */
    fun commitAnimNow() {
        // This works together with editSilently: animation values that were changed without a
        // commit reach SystemUI here, without the other keys being resent.
        val v = _values.value
        val a = getApplication<Application>()
        runCatching {
            val i = Intent("io.github.evrito.hyperhand.action.SET").apply {
                setPackage("com.android.systemui")
                putExtra("oh_tuner_anim_curve", v.animCurve.toString())
                putExtra("oh_tuner_anim_scale", fmt(v.animScale, 2))
            }
            a.sendBroadcast(i)
        }
    }

    /** 恢复默认：全部开关打开，模式与各项参数回到标准档位的默认值（只改本地状态、不提交）。 */
    fun resetDefaults() {
        // The natural preset supplies only the recognition thresholds. Every other value below is
        // its field's Cfg default.
        val p = Cfg.preset(Cfg.MODE_NATURAL)
        _values.value = _values.value.copy(
            enabled = true, monitorEnabled = true, shadeGuard = true, claimZone = true, slowEnabled = true,
            adaptive = true, blurBg = true, endBoost = true, topShade = true, zoneRatioMode = true,
            mode = Cfg.MODE_NATURAL,
            // 直接灌标准档位的"识别项"（不经 applyMode——它内部又调 edit、会半路提交）
            minDyDp = p.minDyDp, minVelDp = p.velLowDp, slowDyDp = p.slowDyDp,
            minAvgVelDp = p.slowLowDp, minConfidence = p.confidence,
            zoneDp = Cfg.DEF_ZONE_DP, // 触发边尺寸 72dp
            zoneRatio = Cfg.DEF_ZONE_RATIO,
            widthRatio = Cfg.DEF_WIDTH_RATIO,
            zoneBias = Cfg.DEF_ZONE_BIAS, maxSlope = Cfg.DEF_MAX_SLOPE,
            velWindowMs = Cfg.DEF_VEL_WINDOW_MS.toFloat(),
            maxVelocityDp = Cfg.DEF_MAX_VELOCITY.toFloat(),
            minMonotonic = Cfg.DEF_MIN_MONOTONIC, cooldownMs = Cfg.DEF_COOLDOWN_MS.toFloat(),
            // 启动器热区：默认关（0）
            launcherHotDp = Cfg.DEF_LAUNCHER_HOT_DP,
            blurRadiusDp = Cfg.DEF_BLUR_RADIUS, blurDim = Cfg.DEF_BLUR_DIM, animScale = Cfg.DEF_ANIM_SCALE, animCurve = Cfg.DEF_ANIM_CURVE, endZoneDp = Cfg.DEF_END_ZONE_DP,
            topShadeDyDp = Cfg.DEF_TOP_SHADE_DY_DP,
            topShadeSide = Cfg.DEF_TOP_SHADE_SIDE,
            slideEnabled = true,
            slideAngleDeg = Cfg.DEF_SLIDE_ANGLE_DEG,
            slideSlopDp = Cfg.DEF_SLIDE_SLOP_DP,
            slideMinTravelDp = Cfg.DEF_SLIDE_MIN_TRAVEL_DP,
        )
    }

    /** 单击预设即生效：只改模式与识别参数，不动开关档位。 */
    fun applyMode(mode: Int) {
        // This goes through edit, so the new mode and thresholds are broadcast immediately. It
        // maps velLowDp to minVelDp and slowLowDp to minAvgVelDp, the same field mapping that
        // resetDefaults uses.
        val p = Cfg.preset(mode)
        edit { it.copy(mode = mode, minDyDp = p.minDyDp, minVelDp = p.velLowDp, slowDyDp = p.slowDyDp, minAvgVelDp = p.slowLowDp, minConfidence = p.confidence) }
    }

    private companion object {
        /**
         * Copies each Cfg field one-to-one into SettingsValues. It applies no validation or
         * clamping, so whatever Cfg holds becomes the initial UI state.
         */
        fun load(app: Application): SettingsValues {
            val c = Cfg.get(app)
            return SettingsValues(
                enabled = c.enabled, monitorEnabled = c.monitorEnabled, shadeGuard = c.shadeGuard,
                claimZone = c.claimZone, slowEnabled = c.slowEnabled,
                adaptive = c.adaptive, blurBg = c.blurBg, endBoost = c.endBoost, zoneRatioMode = c.zoneRatioMode, topShade = c.topShade, mode = c.mode,
                minDyDp = c.minDyDp, minVelDp = c.minVelDp, slowDyDp = c.slowDyDp, minAvgVelDp = c.minAvgVelDp,
                minConfidence = c.minConfidence, zoneDp = c.zoneDp, zoneRatio = c.zoneRatio, widthRatio = c.widthRatio,
                zoneBias = c.zoneBias, maxSlope = c.maxSlope,
                velWindowMs = c.velWindowMs.toFloat(), maxVelocityDp = c.maxVelocityDp, minMonotonic = c.minMonotonic, cooldownMs = c.cooldownMs.toFloat(),
                launcherHotDp = c.launcherHotDp,
                blurRadiusDp = c.blurRadiusDp, blurDim = c.blurDim, animScale = c.animScale, animCurve = c.animCurve, endZoneDp = c.endZoneDp,
                topShadeDyDp = c.topShadeDyDp, topShadeSide = c.topShadeSide,
                slideEnabled = c.slideEnabled, slideAngleDeg = c.slideAngleDeg, slideSlopDp = c.slideSlopDp, slideMinTravelDp = c.slideMinTravelDp,
            )
        }

        /**
         * Booleans are encoded as "1"/"0" rather than "true"/"false".
         */
        fun flag(b: Boolean) = if (b) "1" else "0"
        /**
         * When decimals <= 0, Math.round rounds half up, so 2.5f gives "3" and -2.5f gives "-2".
         * Otherwise String.format with Locale.US always uses '.' as the separator whatever the
         * device locale, so 1.1f with 2 decimals gives "1.10".
         */
        fun fmt(v: Float, decimals: Int): String =
            if (decimals <= 0) Math.round(v).toString() else "%.${decimals}f".format(Locale.US, v)
    }
}
