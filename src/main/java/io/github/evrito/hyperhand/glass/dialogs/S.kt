/*
 * Holds the fixed Chinese texts for dialogs and settings as compile-time string constants in one
 * object. Callers read them directly, e.g. S.confirm as a button label, so there is no resource
 * lookup or locale switching.
 */
package io.github.evrito.hyperhand.glass.dialogs

/**
 * Every entry is a const val, so its text is inlined into each caller at compile time; callers
 * that use it must be recompiled after an edit.
 */
object S {
    const val pod_info = "耳机"

    /**
     * Generic button labels that several dialogs share; editing one changes every dialog that uses
     * it.
     */
    const val got_it = "知道了"
    const val close = "关闭"
    const val confirm = "确定"
    const val cancel = "取消"

    // ---- 关机 ----
    const val power_off_title = "关闭耳机电源？"
    /**
     * In source, "\$" escapes the dollar sign so Kotlin does not read it as a string template. The
     * stored text keeps the positional placeholder %1$s, which a String.format-style call must
     * fill with one argument.
     */
    const val power_off_summary = "向 %1\$s 发送 Sony 关机命令。"
    const val power_off_warning = "耳机会断开连接，重新连接前需要手动开机。"
    const val power_off_confirm = "关机"

    // ---- 重启作用域 ----
    const val restart_scope_title = "重启作用域"
    /**
     * The summary promises a soft restart and recovery after about 20 seconds when the system
     * framework option is checked; the dialog code itself does not enforce this.
     */
    const val restart_scope_summary =
        "选择要用 root 重启的进程。勾选「系统框架」会软重启整个系统，约 20 秒后自动恢复。"

    // ---- 为什么需要 Root ----
    const val sl_root_help_title = "为什么需要 Root"
    /**
     * The four sl_root_help texts form one explanation: a summary, what root enables, what happens
     * without it, and why the headset itself cannot be asked.
     */
    const val sl_root_help_summary = "声压读数需要 root 权限"
    const val sl_root_help_risk = "只有拿到 root 才能读取该开关当前值。"
    const val sl_root_help_without = "没有 root 时，这一项会显示为不可用。"
    const val sl_root_help_owner = "测量开关归 Sound Connect 所有，无法通过耳机查询其状态。"

    // ---- 蓝牙连接质量 ----
    const val connection_quality_change_title = "更改蓝牙连接质量"
    /**
     * The two bodies differ only in the warning about sound-quality priority; the second one is
     * for a switch into that mode.
     */
    const val connection_quality_confirm_connection_body = "将重新连接音频设备。仍要更改？"
    const val connection_quality_confirm_sound_body = "将重新连接音频设备。如果切换到音质优先，声音质量设置可能变为不可用。仍要更改？"

    // ---- LDAC ----
    const val ldac_enable_confirm_title = "开启 LDAC？"
    const val ldac_enable_confirm_body =
        "LDAC 提高码率带来更好音质。在信号拥挤的环境里可能出现卡顿或断连，如遇到可再关闭。"

    // ---- LE Audio ----
    const val feature_unavailable_over_le_audio = "使用 LE Audio 连接时此功能不可用"

    // ---- 重新连接 ----
    const val mp_reconnect_required_title = "需要重新连接"
    /**
     * This body mentions LDAC, unlike mp_auto_reconnect_body, which only asks about the reconnect.
     */
    const val mp_ldac_off_body = "音频设备将重新连接。此设置开启时 LDAC 将不可用（即使在音质优先模式下）。仍要重新连接？"
    const val mp_auto_reconnect_body = "音频设备将重新连接。仍要继续？"

    // ---- LE Audio 连接模式 ----
    const val lea_confirm_le = "将耳机连接改为 [LE Audio 优先]。是否继续？"
    const val lea_confirm_classic_connection = "将经典音频改为连接优先模式。是否继续？"
    const val lea_confirm_classic_sound = "将经典音频改为音质优先模式。是否继续？"
    const val lea_confirm_classic_reconnect = "将耳机连接改为 [仅经典音频]。耳机也会重新连接。是否继续？"
    const val lea_confirm_pairing_classic = "进入配对模式并将耳机连接切换为 [仅经典音频]。是否继续？"
    const val lea_confirm_pairing_le = "进入配对模式并将耳机连接切换为 [LE Audio 优先]。是否继续？"
    const val lea_confirm_standby_classic = "将耳机待机模式改为 [仅经典音频]。是否继续？"
    const val lea_confirm_standby_le = "将耳机待机模式改为 [LE Audio 优先]？是否继续？"
    const val lea_confirm_switch_connection = "从 LE Audio 切换到经典音频的连接优先模式。是否继续？"
    const val lea_confirm_switch_sound = "从 LE Audio 切换到经典音频的音质优先模式。是否继续？"
    const val lea_confirm_repair_le = "重新配对以将耳机连接切换为 [LE Audio 优先]。耳机也会重新连接。是否继续？"

    // ---- 降噪键循环 ----
    const val anc_cycle_modes_title = "降噪键循环"
    const val anc_cycle_modes_summary = "选择通知栏「循环降噪」按钮依次切换的模式"
    /**
     * The text states that at least one mode must stay selected; enforcing that is up to the
     * caller.
     */
    const val anc_cycle_modes_dialog_summary = "选择要循环的模式，至少要保留一项"
    /**
     * This has the same text as close but is a separate constant, so changing one does not change
     * the other.
     */
    const val anc_cycle_mode_off = "关闭"
    const val anc_cycle_mode_ambient = "环境音"
    const val anc_cycle_mode_noise_cancelling = "降噪"

    // ---- 灵动岛时长 ----
    const val island_duration_title = "灵动岛时长"
    const val island_duration_summary = "电量信息在屏幕上停留的时间"
    /**
     * These are single-character unit suffixes for duration values, such as 30 followed by the
     * seconds unit.
     */
    const val duration_unit_second = "秒"
    const val duration_unit_minute = "分"
    const val duration_unit_hour = "时"
}
