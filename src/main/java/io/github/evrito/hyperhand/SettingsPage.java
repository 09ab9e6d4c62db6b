/*
 * Builds the scrollable settings screen for the gesture module from the host activity's saved Cfg,
 * and turns the controls back into string extras on an Intent. The constructor adds cards of
 * switches, choice rows and numeric rows in display order, and routes most edits through
 * markDirty, which calls host.save(). Switches wrapped by dirty also rerun applyEnabledStates, so
 * dependent rows follow their switch. Animation curve and duration also go straight to the
 * SystemUI package through applyAnimNow. applyTo copies the current control values into a caller's
 * Intent, and two Settings.Global strings supply measured feedback text.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Owns every control on the page; the control fields, not Cfg, are the source of truth that
 * applyTo and applyAnimNow read after construction.
 */
final class SettingsPage {
    private final MainActivity host;
    private final Context context;
    private final Theme.Colors palette;
    private final Ui.Page page;

    private final Ui.SwitchView swEnabled;
    private final Ui.SwitchView swMonitor;
    private final Ui.SwitchView swShadeGuard;
    private final Ui.SwitchView swClaimZone;
    private final Ui.SwitchView swSlow;
    private final Ui.SwitchView swAdaptive;
    private final Ui.ChoiceRow cMode;
    private final Ui.ValueRow rMinDy;
    private final Ui.ValueRow rVelocity;
    private final Ui.ValueRow rSlowDy;
    private final Ui.ValueRow rSlowVel;
    private final Ui.ValueRow rConf;
    private final Ui.SwitchView swZoneRatio;
    private final Ui.ValueRow rZoneRatio;
    private final TextView downGap;
    private final Ui.ValueRow rZone;
    private final Ui.ValueRow rWidth;
    private final Ui.ValueRow rBias;
    private final Ui.ValueRow rSlope;
    private final Ui.ValueRow rWindow;
    private final Ui.ValueRow rMaxVel;
    private final Ui.ValueRow rMono;
    private final Ui.ValueRow rCooldown;
    private final Ui.ValueRow rHotDp;
    private final Ui.SwitchView swBlur;
    private final Ui.ValueRow rBlurRadius;
    private final Ui.ValueRow rBlurDim;
    private final Ui.ChoiceRow cAnimCurve;
    private final Ui.ValueRow rAnimScale;
    private final Ui.SwitchView swEndBoost;
    private final Ui.ValueRow rEndZone;
    private final Ui.SwitchView swAdvanced;
    private final LinearLayout advancedBox;
    private final TextView statusText;
    /**
     * Assigned once in the constructor and later relabelled and locked by setRestarting.
     */
    private TextView restartBtn;
    /**
     * Filled from animInfoText and refreshed after each realtime animation change.
     */
    private TextView animInfo; // 显示动画时长信息

    // 模糊区手势
    private final Ui.SwitchView swTopShade;
    private final Ui.ValueRow rTopShadeDy;
    private final Ui.ChoiceRow cTopShadeSide;
    // 快捷菜单长按滑选
    private final Ui.SwitchView swSlide;
    private final Ui.ValueRow rSlideAngle;
    private final Ui.ValueRow rSlideSlop;
    private final Ui.ValueRow rSlideTravel;

    /**
     * Must run on the UI thread with a live MainActivity, because it creates views directly on
     * host.
     */
    SettingsPage(MainActivity host) {
        this.host = host;
        this.context = host;
        this.palette = host.pal;
        this.page = Ui.page(host, palette);
        // Snapshot of the saved config; it only seeds the initial control values and is not read
        // again here.
        Cfg c = host.cfg();

        page.add(Ui.section(context, palette, "模块"));
        LinearLayout modules = Ui.card(context, palette);
        swEnabled = Ui.switchRow(context, modules, palette, "启用模块",
                "关闭后恢复系统原生行为", c.enabled);
        swMonitor = Ui.switchRow(context, modules, palette, "扩展触发",
                "用一手模式通道判定下滑", c.monitorEnabled);
        // These two switches get their listener here rather than inline; the effect matches the
        // other switches: save, then recompute enabled states.
        dirty(swEnabled);
        dirty(swMonitor);
        page.add(modules);

        // —— 识别
        page.add(Ui.section(context, palette, "识别"));
        LinearLayout recognition = Ui.card(context, palette);
        // Tapping the row opens a dropdown of Cfg.MODE_NAMES with one summary per mode; a pick
        // goes through applyMode, which also overwrites the tuning rows.
        cMode = Ui.choiceRow(context, recognition, palette, "触发模式",
                "一键填入该模式的推荐参数", Cfg.MODE_SHORT, c.mode,
                new Ui.OnChoice() {
                    public void onChoice(int v) {
                        Ui.choiceDropdown(host, cMode, Cfg.MODE_NAMES, new String[]{
                                "短促快甩，接近原生手感", "更快触发，适合连续操作", "判定保守，减少误触"
                        }, new Ui.OnChoice() {
                            public void onChoice(int value) {
                                applyMode(value);
                            }
                        });
                    }
                });
        // Parameter order for numberRow is value, decimals, min, max, step, so this row shows
        // whole dp from 1 to 60 in steps of 1.
        rMinDy = numberRow(recognition, "最小下滑距离", "快甩触发的最小位移", "dp",
                c.minDyDp, 0, 1.0f, 60.0f, 1.0f);
        swEndBoost = dirty(Ui.switchRow(context, recognition, palette, "贴底才算",
                "没拖到底边就当页面滑动", c.endBoost));
        rEndZone = numberRow(recognition, "贴底判定距离", "距底边小于此值算到底", "dp",
                c.endZoneDp, 0, 8.0f, 80.0f, 1.0f);
        rVelocity = numberRow(recognition, "起效速度", "0 表示只看距离", "dp/s",
                c.minVelDp, 0, 0.0f, 800.0f, 10.0f);
        swSlow = dirty(Ui.switchRow(context, recognition, palette, "慢滑识别",
                "慢速长距离下拉也能触发", c.slowEnabled));
        rSlowDy = numberRow(recognition, "慢滑所需距离", "慢滑的最小位移", "dp",
                c.slowDyDp, 0, 1.0f, 120.0f, 1.0f);
        rSlowVel = numberRow(recognition, "慢滑速度下限", "慢滑的平均速度门限", "dp/s",
                c.minAvgVelDp, 0, 0.0f, 400.0f, 5.0f);
        // Two decimals with step 0.02, so the picker runs 0.10, 0.12 and so on up to 1.00.
        rConf = numberRow(recognition, "判定置信度", "越低越灵敏，越高越保守", "",
                c.minConfidence, 2, 0.10f, 1.0f, 0.02f);
        page.add(recognition);

        // —— 触发区
        page.add(Ui.section(context, palette, "触发区"));
        LinearLayout zone = Ui.card(context, palette);
        swZoneRatio = dirty(Ui.switchRow(context, zone, palette, "延伸到 dock 上方",
                "按屏高比例算，覆盖整个 dock", c.zoneRatioMode));
        // Ratios are shown as percentages: a stored 0.15 appears as 15, and applyTo divides by 100
        // again on export.
        rZoneRatio = numberRow(zone, "屏幕占比", "默认 15%，约 dock 上沿高度", "%",
                c.zoneRatio * 100.0f, 0, 5.0f, 30.0f, 1.0f);
        // Used when the ratio switch is off; applyEnabledStates disables this row whenever
        // swZoneRatio is on, and the ratio row otherwise.
        rZone = numberRow(zone, "触发区高度", "固定高度（上开关关闭时生效）", "dp",
                c.zoneDp, 0, 20.0f, 200.0f, 1.0f);
        rWidth = numberRow(zone, "宽度占比", "触发区水平宽度，居中", "%",
                c.widthRatio * 100.0f, 0, 20.0f, 100.0f, 5.0f);
        // Signed percentage from -40 to 40, exported as -0.40 to 0.40.
        rBias = numberRow(zone, "左右偏置", "按左右手习惯移动中心", "%",
                c.zoneBias * 100.0f, 0, -40.0f, 40.0f, 5.0f);
        // Text comes from the last recorded touch-down read from Settings.Global; it is set only
        // here, so it reflects the value at page creation.
        downGap = Ui.hintBlock(context, palette, downGapText(), palette.primary);
        zone.addView(downGap);
        page.add(zone);

        // —— 外观
        page.add(Ui.section(context, palette, "外观"));
        LinearLayout appearance = Ui.card(context, palette);
        swBlur = dirty(Ui.switchRow(context, appearance, palette, "模糊壁纸背景",
                "用模糊壁纸替代米白遮罩", c.blurBg));
        rBlurRadius = numberRow(appearance, "模糊半径", "越大越糊，0 为原图", "dp",
                c.blurRadiusDp, 0, 0.0f, 60.0f, 1.0f);
        rBlurDim = numberRow(appearance, "压暗程度", "在模糊壁纸上叠暗色", "%",
                c.blurDim, 0, 0.0f, 60.0f, 1.0f);
        page.add(appearance);

        page.add(Ui.section(context, palette, "动效"));
        LinearLayout motion = Ui.card(context, palette);
        // Curve picks bypass applyMode: they store the index, update the short label, save, and
        // broadcast the curve at once without a restart.
        cAnimCurve = Ui.choiceRow(context, motion, palette, "缓动曲线",
                "从慢到快排列，改完即时生效", Cfg.ANIM_CURVE_SHORT, c.animCurve,
                new Ui.OnChoice() {
                    public void onChoice(int v) {
                        Ui.choiceDropdown(host, cAnimCurve, Cfg.ANIM_CURVE_NAMES, Cfg.ANIM_CURVE_SUMMARIES, new Ui.OnChoice() {
                            public void onChoice(int value) {
                                cAnimCurve.value = value;
                                cAnimCurve.label.setText(Cfg.ANIM_CURVE_SHORT[value]);
                                markDirty();
                                applyAnimNow();
                            }
                        });
                    }
                });
        // 动效：实时生效（无需重启）
        rAnimScale = realTime(valueRow(motion, "动画时长", "1.00 为原生 600ms，越大越慢",
                "×", c.animScale, 2), "动画时长", "1.00 为原生 600ms，越大越慢", "×", 0.60f, 2.00f, 0.05f, 2);
        animInfo = Ui.block(context, palette, animInfoText());
        Ui.addRow(context, motion, palette, animInfo);
        page.add(motion);

        // —— 模糊区手势
        page.add(Ui.section(context, palette, "模糊区手势"));
        LinearLayout zg = Ui.card(context, palette);
        // 下滑模糊区拉开通知/控制中心
        swTopShade = dirty(Ui.switchRow(context, zg, palette, "下滑展开面板",
                "下滑模糊区拉开通知/控制中心", c.topShade));
        rTopShadeDy = numberRow(zg, "触发距离", "下滑多少算数，防误判成下拉", "dp",
                c.topShadeDyDp, 0, 8.0f, 80.0f, 1.0f);
        // Side choice is saved through markDirty but, unlike the curve, is not broadcast
        // immediately.
        cTopShadeSide = Ui.choiceRow(context, zg, palette, "拉开哪个",
                "左通知中心，右控制中心", Cfg.TOP_SIDE_SHORT, c.topShadeSide,
                new Ui.OnChoice() {
                    public void onChoice(int v) {
                        Ui.choiceDropdown(host, cTopShadeSide, Cfg.TOP_SIDE_NAMES, new String[]{
                                "左通知中心，右控制中心", "固定展开通知中心", "固定展开控制中心"
                        }, new Ui.OnChoice() {
                            public void onChoice(int value) {
                                cTopShadeSide.value = value;
                                cTopShadeSide.label.setText(Cfg.TOP_SIDE_SHORT[value]);
                                markDirty();
                            }
                        });
                    }
                });
        page.add(zg);

        // —— 快捷菜单长按滑选（改后重启桌面生效）
        page.add(Ui.section(context, palette, "快捷菜单滑选"));
        LinearLayout sgroup = Ui.card(context, palette);
        // Slide-select settings below are disabled as a group while this switch is off.
        swSlide = dirty(Ui.switchRow(context, sgroup, palette, "长按滑选菜单项",
                "滑到菜单项抬手即打开，改后重启桌面生效", c.slideEnabled));
        rSlideAngle = numberRow(sgroup, "滑选判定夹角", "与菜单方向的夹角上限，越小越保守", "°",
                c.slideAngleDeg, 0, 15.0f, 90.0f, 5.0f);
        rSlideSlop = numberRow(sgroup, "命中容差", "菜单项外扩的命中范围", "dp",
                c.slideSlopDp, 0, 2.0f, 40.0f, 1.0f);
        rSlideTravel = numberRow(sgroup, "起判位移", "滑多远才开始判定，过滤手抖", "dp",
                c.slideMinTravelDp, 0, 4.0f, 60.0f, 1.0f);
        page.add(sgroup);

        // —— 互斥
        page.add(Ui.section(context, palette, "互斥"));
        LinearLayout exclusion = Ui.card(context, palette);
        swShadeGuard = dirty(Ui.switchRow(context, exclusion, palette, "与下拉手势互斥",
                "识别到面板意图就放弃单手", c.shadeGuard));
        swClaimZone = dirty(Ui.switchRow(context, exclusion, palette, "底部区域优先单手",
                "触发区内下拉让位给单手", c.claimZone));
        rHotDp = numberRow(exclusion, "原生胶囊条高度", "0 表示不改动", "dp",
                c.launcherHotDp, 0, 0.0f, 40.0f, 1.0f);
        page.add(exclusion);

        // —— 高级（默认折叠）
        page.add(Ui.section(context, palette, "高级"));
        LinearLayout advToggle = Ui.card(context, palette);
        // Not wrapped by dirty and always starts unchecked: it only toggles visibility of
        // advancedBox and is never saved or exported.
        swAdvanced = Ui.switchRow(context, advToggle, palette, "显示高级参数",
                "采样窗口、轨迹稳定性、冷却等", false);
        page.add(advToggle);

        // Wrapper starts GONE, so the advanced card takes no layout space until expand shows it.
        advancedBox = new LinearLayout(context);
        advancedBox.setOrientation(LinearLayout.VERTICAL);
        advancedBox.setVisibility(View.GONE);
        LinearLayout advanced = Ui.card(context, palette);
        rWindow = numberRow(advanced, "速度采样窗口", "越大越稳，越小越灵敏", "ms",
                c.velWindowMs, 0, 20.0f, 200.0f, 5.0f);
        rMaxVel = numberRow(advanced, "速度上限", "超过按噪声截断", "dp/s",
                c.maxVelocityDp, 0, 300.0f, 8000.0f, 100.0f);
        rMono = numberRow(advanced, "轨迹稳定度", "净位移占路程的下限", "",
                c.minMonotonic, 2, 0.40f, 1.0f, 0.02f);
        rSlope = numberRow(advanced, "最大横向偏移", "超过视为斜滑", "倍",
                c.maxSlope, 1, 0.5f, 4.0f, 0.1f);
        rCooldown = numberRow(advanced, "触发冷却", "两次触发的最小间隔", "ms",
                c.cooldownMs, 0, 0.0f, 2000.0f, 50.0f);
        swAdaptive = dirty(Ui.switchRow(context, advanced, palette, "自适应阈值",
                "快手势放宽，慢手势收紧", c.adaptive));
        advancedBox.addView(advanced);
        page.add(advancedBox);

        // Animates the advanced section in or out instead of toggling visibility abruptly.
        swAdvanced.setOnCheckedChange(new Ui.SwitchView.OnCheckedChange() {
            public void onCheckedChanged(boolean checked) {
                expand(advancedBox, checked);
            }
        });

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(0, Theme.dp(context, 20), 0, 0);
        TextView reset = Ui.secondaryButton(context, palette, "恢复默认参数");
        LinearLayout.LayoutParams resetLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Theme.dp(context, 48));
        resetLp.topMargin = Theme.dp(context, 10);
        // applyDefaults does not save by itself, so the click saves once after all controls are
        // reset.
        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                applyDefaults();
                host.save();
            }
        });
        footer.addView(reset, resetLp);

        restartBtn = Ui.secondaryButton(context, palette, "重启两个作用域");
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Theme.dp(context, 48));
        rlp.topMargin = Theme.dp(context, 10);
        // Restart handling lives in host; this page only reflects busy state through
        // setRestarting.
        restartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                host.restartScopes();
            }
        });
        footer.addView(restartBtn, rlp);
        TextView hint = Ui.text(context, "让新钩子重新注入，需 root 授权。", 13, palette.summary, false);
        hint.setPadding(Theme.dp(context, 4), Theme.dp(context, 10), Theme.dp(context, 4), 0);
        hint.setLineSpacing(Theme.dp(context, 3), 1f);
        footer.addView(hint);
        page.add(footer);

        statusText = Ui.text(context, "改动自动保存并立即生效。", 13, palette.section, false);
        statusText.setPadding(Theme.dp(context, 4), Theme.dp(context, 12),
                Theme.dp(context, 4), 0);
        statusText.setLineSpacing(Theme.dp(context, 3), 1f);
        page.add(statusText);

        // Runs once after every row exists, so dependent rows start disabled when their switch is
        // off in the saved config.
        applyEnabledStates();
    }

    View view() {
        return page.scroll;
    }

    /**
     * Generic so the call can wrap a switch inline and still assign it to a field of the exact
     * type.
     */
    private <T extends Ui.SwitchView> T dirty(final T row) {
        row.setOnCheckedChange(new Ui.SwitchView.OnCheckedChange() {
            public void onCheckedChanged(boolean checked) {
                markDirty();
                applyEnabledStates();
            }
        });
        return row;
    }

    /**
     * Each dependent row mirrors one switch; rZone is the inverse case, active only when the
     * screen-ratio mode is off.
     */
    private void applyEnabledStates() {
        rEndZone.setEnabled(swEndBoost.isChecked());
        rSlowDy.setEnabled(swSlow.isChecked());
        rSlowVel.setEnabled(swSlow.isChecked());
        rZoneRatio.setEnabled(swZoneRatio.isChecked());
        rZone.setEnabled(!swZoneRatio.isChecked());
        rBlurRadius.setEnabled(swBlur.isChecked());
        rBlurDim.setEnabled(swBlur.isChecked());
        rTopShadeDy.setEnabled(swTopShade.isChecked());
        cTopShadeSide.setEnabled(swTopShade.isChecked());
        rSlideAngle.setEnabled(swSlide.isChecked());
        rSlideSlop.setEnabled(swSlide.isChecked());
        rSlideTravel.setEnabled(swSlide.isChecked());
    }

    /**
     * Range-less row; only rAnimScale uses it, and realTime adds its range.
     */
    private Ui.ValueRow valueRow(LinearLayout parent, String title, String summary,
                                 String unit, float value, final int decimals) {
        return Ui.valueRow(context, parent, palette, title, summary, unit, value, decimals);
    }

    /**
     * Creates a bounded numeric row whose tap opens the picker limited to min..max by step; a
     * chosen value is stored on the row and saved immediately.
     */
    private Ui.ValueRow numberRow(LinearLayout parent, final String title, String summary,
                                  final String unit, float value, final int decimals,
                                  final float min, final float max, final float step) {
        final Ui.ValueRow row = Ui.valueRow(context, parent, palette, title,
                summary, unit, value, decimals, min, max, step);
        row.row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabled rows, such as slow-swipe fields with slow recognition off, must not
                // open the picker.
                if (!row.row.isEnabled()) return;
                Ui.numericPicker(host, row, title, unit, decimals,
                        new Ui.OnNumber() {
                            public void onNumber(float value) {
                                row.set(value);
                                markDirty();
                            }
                        });
            }
        });
        return row;
    }

    /** 改值后立即向 SystemUI 广播动画参数的数字行。 */
    private Ui.ValueRow realTime(final Ui.ValueRow row, final String title, String summary,
                                 final String unit, float min, float max, float step, final int decimals) {
        row.configure(min, max, step);
        row.row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!row.row.isEnabled()) return;
                Ui.numericPicker(host, row, title, unit, decimals,
                        new Ui.OnNumber() {
                            public void onNumber(float value) {
                                row.set(value);
                                markDirty();
                                applyAnimNow();
                            }
                        });
            }
        });
        return row;
    }

    /**
     * Show: starts transparent and 6 dp higher, then fades and slides into place over 190 ms.
     * Hide: reverses over 140 ms.
     */
    private void expand(final View view, boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0f);
            view.setTranslationY(-Theme.dp(context, 6));
            view.animate().alpha(1f).translationY(0).setDuration(190)
                    .setInterpolator(new DecelerateInterpolator(1.5f)).start();
        } else {
            view.animate().alpha(0f).translationY(-Theme.dp(context, 6)).setDuration(140)
                    .withEndAction(new Runnable() {
                        public void run() {
                            // GONE is set only after the fade ends, so the section stays visible
                            // while it fades out.
                            view.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }

    /**
     * Every edit path ends here; saving is delegated entirely to host.save().
     */
    void markDirty() {
        host.save();
    }

    /**
     * The null check covers a call made before the constructor has created statusText.
     */
    void onSaved() {
        if (statusText != null) statusText.setText("已自动保存并生效。可下滑底部区域测试，点「最近手势」查看判定结果。");
    }

    /**
     * Stores the chosen mode and copies that mode's preset into the five recognition rows, leaving
     * all other fields as they are, then saves once.
     */
    private void applyMode(int index) {
        cMode.value = index;
        cMode.label.setText(Cfg.MODE_SHORT[index]);
        Cfg.Preset p = Cfg.preset(index);
        rMinDy.set(p.minDyDp);
        rVelocity.set(p.velLowDp);
        rSlowDy.set(p.slowDyDp);
        rSlowVel.set(p.slowLowDp);
        rConf.set(p.confidence);
        markDirty();
    }

    /**
     * Resets every exported control to Cfg defaults, except debug, which applyTo reads from
     * host.cfg(); the mode is reset through the MODE_NATURAL preset as in applyMode. It ends by
     * recomputing enabled states because switches here change with setCheckedNoAnim.
     */
    private void applyDefaults() {
        switchWithoutMark(swEnabled, true);
        switchWithoutMark(swMonitor, true);
        switchWithoutMark(swShadeGuard, true);
        switchWithoutMark(swClaimZone, true);
        switchWithoutMark(swSlow, true);
        switchWithoutMark(swAdaptive, true);
        switchWithoutMark(swBlur, true);
        cMode.value = Cfg.MODE_NATURAL;
        cMode.label.setText(Cfg.MODE_SHORT[Cfg.MODE_NATURAL]);
        Cfg.Preset p = Cfg.preset(Cfg.MODE_NATURAL);
        rMinDy.set(p.minDyDp);
        rVelocity.set(p.velLowDp);
        rSlowDy.set(p.slowDyDp);
        rSlowVel.set(p.slowLowDp);
        rConf.set(p.confidence);
        rZone.set(Cfg.DEF_ZONE_DP);
        switchWithoutMark(swZoneRatio, true);
        // Defaults are ratios, so they are scaled to the percent units these rows display.
        rZoneRatio.set(Cfg.DEF_ZONE_RATIO * 100f);
        rWidth.set(Cfg.DEF_WIDTH_RATIO * 100f);
        rBias.set(Cfg.DEF_ZONE_BIAS * 100f);
        rSlope.set(Cfg.DEF_MAX_SLOPE);
        rWindow.set(Cfg.DEF_VEL_WINDOW_MS);
        rMaxVel.set(Cfg.DEF_MAX_VELOCITY);
        rMono.set(Cfg.DEF_MIN_MONOTONIC);
        rCooldown.set(Cfg.DEF_COOLDOWN_MS);
        rHotDp.set(Cfg.DEF_LAUNCHER_HOT_DP);
        rBlurRadius.set(Cfg.DEF_BLUR_RADIUS);
        rBlurDim.set(Cfg.DEF_BLUR_DIM);
        cAnimCurve.value = Cfg.DEF_ANIM_CURVE;
        cAnimCurve.label.setText(Cfg.ANIM_CURVE_SHORT[Cfg.DEF_ANIM_CURVE]);
        rAnimScale.set(Cfg.DEF_ANIM_SCALE);
        switchWithoutMark(swEndBoost, true);
        rEndZone.set(Cfg.DEF_END_ZONE_DP);
        switchWithoutMark(swTopShade, true);
        rTopShadeDy.set(Cfg.DEF_TOP_SHADE_DY_DP);
        cTopShadeSide.value = Cfg.DEF_TOP_SHADE_SIDE;
        cTopShadeSide.label.setText(Cfg.TOP_SIDE_SHORT[Cfg.DEF_TOP_SHADE_SIDE]);
        switchWithoutMark(swSlide, true);
        rSlideAngle.set(Cfg.DEF_SLIDE_ANGLE_DEG);
        rSlideSlop.set(Cfg.DEF_SLIDE_SLOP_DP);
        rSlideTravel.set(Cfg.DEF_SLIDE_MIN_TRAVEL_DP);
        applyEnabledStates();
    }

    /**
     * Changes a switch without the toggle animation; null rows are skipped.
     */
    private void switchWithoutMark(Ui.SwitchView row, boolean checked) {
        if (row != null) row.setCheckedNoAnim(checked);
    }

    /**
     * Writes every setting as a string extra: switches as "1" or "0", choice indices as decimal
     * strings, and numbers through Ui.fmt with the decimal count noted beside each. The debug flag
     * comes from host.cfg() because no control on this page edits it.
     */
    void applyTo(Intent action) {
        action.putExtra("oh_tuner_enabled", swEnabled.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_monitor_enabled", swMonitor.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_debug", host.cfg().debug ? "1" : "0");
        action.putExtra("oh_tuner_shade_guard", swShadeGuard.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_claim_zone", swClaimZone.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_slow_enabled", swSlow.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_enable_adaptive_threshold", swAdaptive.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_recognition_mode", String.valueOf(cMode.value));
        action.putExtra("oh_tuner_min_dy_dp", Ui.fmt(rMinDy.value, 0));
        action.putExtra("oh_tuner_min_velocity_dp_s", Ui.fmt(rVelocity.value, 0));
        action.putExtra("oh_tuner_slow_dy_dp", Ui.fmt(rSlowDy.value, 0));
        action.putExtra("oh_tuner_min_avg_velocity", Ui.fmt(rSlowVel.value, 0));
        action.putExtra("oh_tuner_min_confidence", Ui.fmt(rConf.value, 2));
        action.putExtra("oh_tuner_zone_dp", Ui.fmt(rZone.value, 0));
        action.putExtra("oh_tuner_zone_ratio_mode", swZoneRatio.isChecked() ? "1" : "0");
        // Percent back to ratio with three decimals: a row showing 15 exports 15 / 100 = 0.15.
        action.putExtra("oh_tuner_zone_ratio", Ui.fmt(rZoneRatio.value / 100f, 3));
        action.putExtra("oh_tuner_width_ratio", Ui.fmt(rWidth.value / 100f, 2));
        action.putExtra("oh_tuner_zone_bias", Ui.fmt(rBias.value / 100f, 2));
        action.putExtra("oh_tuner_max_slope", Ui.fmt(rSlope.value, 1));
        action.putExtra("oh_tuner_velocity_window_ms", Ui.fmt(rWindow.value, 0));
        action.putExtra("oh_tuner_max_velocity", Ui.fmt(rMaxVel.value, 0));
        action.putExtra("oh_tuner_min_monotonic", Ui.fmt(rMono.value, 2));
        action.putExtra("oh_tuner_cooldown_ms", Ui.fmt(rCooldown.value, 0));
        action.putExtra("oh_tuner_launcher_hot_dp", Ui.fmt(rHotDp.value, 0));
        action.putExtra("oh_tuner_blur_bg", swBlur.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_blur_radius", Ui.fmt(rBlurRadius.value, 0));
        action.putExtra("oh_tuner_blur_dim", Ui.fmt(rBlurDim.value, 0));
        action.putExtra("oh_tuner_anim_scale", Ui.fmt(rAnimScale.value, 2));
        action.putExtra("oh_tuner_anim_curve", String.valueOf(cAnimCurve.value));
        action.putExtra("oh_tuner_end_boost", swEndBoost.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_end_zone_dp", Ui.fmt(rEndZone.value, 0));
        action.putExtra("oh_tuner_top_shade", swTopShade.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_top_shade_dy_dp", Ui.fmt(rTopShadeDy.value, 0));
        action.putExtra("oh_tuner_top_shade_side", String.valueOf(cTopShadeSide.value));
        action.putExtra("oh_tuner_slide_enabled", swSlide.isChecked() ? "1" : "0");
        action.putExtra("oh_tuner_slide_angle_deg", Ui.fmt(rSlideAngle.value, 0));
        action.putExtra("oh_tuner_slide_slop_dp", Ui.fmt(rSlideSlop.value, 0));
        action.putExtra("oh_tuner_slide_min_travel_dp", Ui.fmt(rSlideTravel.value, 0));
    }

    /** 即时生效：向 SystemUI 广播当前的动画曲线与时长。 */
    void applyAnimNow() {
        // Any failure, including from sendBroadcast, is swallowed so a slider change never crashes
        // the page.
        try {
            Intent env = new Intent("io.github.exampledev.hyperhand.action.SET");
            // setPackage limits delivery to receivers in the SystemUI package.
            env.setPackage("com.android.systemui");
            // Only curve and duration are sent here; the other settings depend on the host's save
            // path.
            env.putExtra("oh_tuner_anim_curve", String.valueOf(cAnimCurve.value));
            env.putExtra("oh_tuner_anim_scale", Ui.fmt(rAnimScale.value, 2));
            host.sendBroadcast(env);
            // 稍后刷新实测时长显示
            if (animInfo != null) animInfo.postDelayed(new Runnable() {
                public void run() {
                    if (animInfo != null) animInfo.setText(animInfoText());
                }
            }, 400);
        } catch (Throwable ignored) {
        }
    }

    /** 重新读取并显示动画的实测时长。 */
    void refreshAnimInfo() {
        // Re-reads the same Settings.Global text without sending anything.
        if (animInfo != null) animInfo.setText(animInfoText());
    }

    /**
     * Returns the Settings.Global value when it is present and not blank; a null, blank or failed
     * read falls back to the built-in text describing the native 600 ms timing.
     */
    private String animInfoText() {
        try {
            String v = Settings.Global.getString(host.getContentResolver(), "oh_tuner_anim_info");
            if (v != null && v.trim().length() > 0) return v;
        } catch (Throwable ignored) {
        }
        return "系统原生 600ms · 曲线 ease-out expo（10% 时间 → 50% 位移）\n下滑一次后显示实测时长。";
    }

    /** 上次在底部按下时起手离底边的距离，读自 Settings.Global，用来校准触发区高度。 */
    private String downGapText() {
        try {
            String v = Settings.Global.getString(host.getContentResolver(), "oh_tuner_last_down");
            if (v != null && v.trim().length() > 0) return v;
        } catch (Throwable ignored) {
        }
        return "在底部按一下，这里显示起手离底边多少 dp，用来校准触发区高度。";
    }

    /** 重启中：锁住重启按钮并改文案。 */
    void setRestarting(boolean busy) {
        if (restartBtn != null) {
            restartBtn.setText(busy ? "重启中…" : "重启两个作用域");
            restartBtn.setEnabled(!busy);
            restartBtn.setAlpha(busy ? 0.6f : 1f);
        }
    }

    /**
     * Replaces the footer status; onSaved overwrites it with the saved message.
     */
    void setStatus(String value) {
        if (statusText != null) statusText.setText(value);
    }

    /**
     * Scrolls the page's scroll container back to the top with animation.
     */
    void jumpToTop() {
        page.scroll.smoothScrollTo(0, 0);
    }
}
