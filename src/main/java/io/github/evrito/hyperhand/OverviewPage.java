package io.github.evrito.hyperhand;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.evrito.hyperhand.glass.dialogs.StatusCardHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Overview page: a status hero driven by {@link MainActivity#statusLevel()}, two live stat cards
 *  (single-hand mode / quick menu) that jump to Settings, and a system-info card.
 */
final class OverviewPage {
    private final MainActivity host;
    private final Context ctx;
    private final Theme.Colors pal;
    private final Ui.Page page;


    // Kept so refresh() only updates their text and colors.
    private StatusCardHost hero;
    private Icons.IconView heroIcon;
    private TextView modeValue, zoneValue;

    private LinearLayout dynamic;   // system info - built once in refresh()

    /**
     * build() must run before refresh(): refresh() writes into hero, heroIcon, modeValue and
     * zoneValue, which build() assigns. The system-info block that refresh() appends therefore
     * lands below the main row.
     */
    OverviewPage(MainActivity host) {
        this.host = host;
        this.ctx = host;
        this.pal = host.pal;
        page = Ui.page(host, pal);
        build();
        refresh();
    }

    View view() {
        return page.scroll;
    }

    private void build() {
        int pad = Ui.pagePad(ctx);
        // Page padding comes off both sides. Example: a 1080 px screen with 48 px padding gives
        // contentW 984. A 36 px gap then gives mainH = round((984 - 36) / 2) = 474, the same as
        // one column's width.
        int contentW = Theme.screenWidth(ctx) - (pad * 2);
        float gap = Theme.dpf(ctx, 12f);
        // Row height equals the width of one column, so the hero card is square.
        int mainH = Math.round((contentW - gap) / 2f);

        LinearLayout main = new LinearLayout(ctx);
        main.setOrientation(LinearLayout.HORIZONTAL);
        page.column.addView(main, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainH));

        main.addView(statusCard(), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        View gapView = new View(ctx);
        main.addView(gapView, new LinearLayout.LayoutParams(Theme.dp(ctx, 12f), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout stats = new LinearLayout(ctx);
        stats.setOrientation(LinearLayout.VERTICAL);
        main.addView(stats, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        // The two stat cards share the column height equally.
        stats.addView(statCard(true), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Only the second card gets a top margin. Both cards still split the remaining column
        // height equally, with 12dp between them.
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        rightLp.topMargin = Theme.dp(ctx, 12f);
        stats.addView(statCard(false), rightLp);
    }

    /**
     * Builds the hero status card and hands it its icon view.
     */
    private View statusCard() {
        hero = new StatusCardHost(ctx);
        heroIcon = Icons.view(ctx, Icons.HAND, 96f, pal.onSuccess, 0f);
        hero.provideIconView(heroIcon);
        return hero;
    }

    /**
     * A clickable stat card (label over a live value); tapping it jumps to Settings. {@code modeCard} picks which card this is:
     *  the single-hand mode switch or the quick-menu switch - the value view is kept so {@link #applyState} can
     *  fill it in on each refresh.
     */
    private FrameLayout statCard(boolean modeCard) {
        FrameLayout wrap = new FrameLayout(ctx);
        Ui.clickableCard(wrap, 16, pal.card, pal, v -> host.goSettings());

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Theme.dp(ctx, 14f);
        col.setPadding(pad, pad, pad, pad);
        wrap.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        col.addView(Ui.text(ctx, modeCard ? "单手模式增强" : "快捷菜单滑选", 13f,
                pal.summary, Theme.medium()));
        TextView genericValue = Ui.text(ctx, "", 24f, pal.title, Theme.bold());
        genericValue.setPadding(0, Theme.dp(ctx, 2f), 0, 0);
        col.addView(genericValue);
        // The same view is stored under whichever field this card owns. Both fields must be set
        // before refresh() calls applyState on them.
        if (modeCard) modeValue = genericValue;
        else zoneValue = genericValue;
        return wrap;
    }

    private void applyState(TextView value, boolean on) {
        value.setText(on ? "已启用" : "已禁用");
    }

    /** Re-applies the live state; the system-info block is built only on the first call. */
    void refresh() {
        Cfg c = host.cfg();
        applyHero();
        applyState(modeValue, c.enabled);
        applyState(zoneValue, c.slideEnabled);

        // The first call builds the system-info block. Later calls stop here and only restyle the
        // hero and the two stat values. The block is appended last, so it always sits under the
        // stat row.
        if (dynamic != null) return;
        dynamic = new LinearLayout(ctx);
        dynamic.setOrientation(LinearLayout.VERTICAL);
        dynamic.addView(Ui.section(ctx, pal, "系统信息"));
        LinearLayout card = Ui.card(ctx, pal);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Theme.dp(ctx, 16f);
        col.setPadding(pad, pad, pad, pad);
        card.addView(col);
        // Build fields can be null or empty. safe() swaps those for a placeholder so the row never
        // shows "null".
        Ui.infoText(ctx, col, pal, "设备型号", (safe(Build.MANUFACTURER) + " " + safe(Build.MODEL)));
        Ui.infoText(ctx, col, pal, "Android 版本", (Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）"));
        Ui.infoText(ctx, col, pal, "系统版本", safe(Build.DISPLAY));
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        Ui.infoText(ctx, col, pal, "屏幕", (dm.widthPixels + " × " + dm.heightPixels + " · " + dm.densityDpi + " dpi"));
        Ui.infoText(ctx, col, pal, "模块版本", moduleVersion());
        Ui.infoText(ctx, col, pal, "作用域", "系统界面 com.android.systemui\n桌面 com.miui.home");
        Ui.infoText(ctx, col, pal, "安装时间", installTime(), false);
        dynamic.addView(card, Ui.cardLp(ctx, 12));
        TextView footer = Ui.text(ctx, "所有参数都在「设置」里，改动后立即生效。",
                13f, pal.section, Theme.regular());
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, Theme.dp(ctx, 20f), 0, Theme.dp(ctx, 8f));
        dynamic.addView(footer);
        page.column.addView(dynamic);
    }

    /**
     * Null and the empty string both map to the same placeholder text.
     */
    private static String safe(String value) {
        return value == null || value.length() == 0 ? "未知" : value;
    }

    /**
     * Paints the hero from the module status: active (level 2), probing while the status is still being queried,
     *  or inactive (master switch off for level 0, otherwise not enabled / not injected).
     */
    private void applyHero() {
        // Level 2 is checked before probing(), so an active status wins even while a query is in
        // flight. Level 0 and any other value that is not 2 both take the inactive branch, which
        // differs only in its summary.
        int level = host.statusLevel();
        int bg, iconColor, summaryColor;
        String title, summary;
        if (level == 2) {
            bg = pal.night ? 0xFF16301F : 0xFFDFFAE4;
            iconColor = pal.night ? 0xFF5BD07E : 0xFF36D167;
            summaryColor = Theme.alpha(pal.night ? 0xFFB8E8C5 : 0xFF2F3A32, 0.78f);
            title = "模块已激活"; summary = "钩子已在系统界面生效";
        } else if (host.probing()) {
            bg = pal.card; iconColor = pal.summary; summaryColor = pal.summary;
            title = "检测中"; summary = "正在查询模块运行状态…";
        } else {
            bg = pal.night ? 0xFF3A201E : 0xFFFFE5E3;
            iconColor = pal.night ? 0xFFFF8A82 : 0xFFFF5A52;
            summaryColor = iconColor;
            title = "模块未启用";
            summary = level == 0
                    ? "总开关关闭" : "未在 LSPosed 启用或作用域未注入";
        }
        hero.setBackground(bg);
        hero.setTitle(title, pal.title);
        hero.setSummary(summary, summaryColor);
        // The hero icon is always drawn at 78% alpha of the chosen color, in all three states.
        heroIcon.setIconColor(Theme.alpha(iconColor, 0.78f));
    }

    private String moduleVersion() {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // versionName may be null. The fixed fallback name keeps the row readable.
            String name = info.versionName == null ? "3.0.0" : info.versionName;
            return name + " (" + info.getLongVersionCode() + ")";
        } catch (Throwable t) {
            return "3.0.0 (30000)";
        }
    }

    private String installTime() {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // lastUpdateTime is in milliseconds since the epoch. It is formatted in the default
            // locale and time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(info.lastUpdateTime));
        } catch (Throwable t) {
            return "未知";
        }
    }

}
