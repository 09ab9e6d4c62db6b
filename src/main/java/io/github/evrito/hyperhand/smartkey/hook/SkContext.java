/*
 * Holds a snapshot of device state used to evaluate conditions: screen on, keyguard locked,
 * charging, running and foreground packages, and media sessions. A caller checks expired and calls
 * refresh, which reads each part from its system service in its own try block. A source that fails
 * keeps its previous value while the rest still update. The query methods answer from the fields
 * the last refresh stored, and each field is volatile so readers on other threads see the latest
 * assignment.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 条件评估用的最小环境快照，带 250ms TTL。
 * 各项读取失败时保留原值（默认保守值）。
 */
final class SkContext {

    // == session 构成 ==
    /** 当前媒体会话列表；empty 也代表"已枚举，无会话"。 */
    volatile List<MediaInfo> sessions = Collections.emptyList();
    /** 是否成功枚举过 MediaSession。 */
    volatile boolean           sessionsKnown = false;

    // == running 构成 ==
    /** 当前前台包名（拿不到时 null）。 */
    volatile String         foregroundPkg = null;
    volatile boolean        foregroundKnown = false;
    /** 当前运行进程包名集合。 */
    volatile Set<String>    runningPkgs = Collections.emptySet();
    volatile boolean        runningKnown = false;

    // == screen / device 构成 ==
    /** true ⇒ 屏亮。 */
    volatile boolean        screenOn = false;
    /** true ⇒ 锁屏中（KeyguardManager）。 */
    volatile boolean        locked = false;
    /** true ⇒ 正在充电（ACTION_BATTERY_CHANGED EXTRA_PLUGGED != 0）。 */
    volatile boolean        charging = false;

    /**
     * Wall-clock time of the last refresh; it starts at 0, so expired is true until the first
     * refresh.
     */
    private volatile long   lastRefreshAt;

    static final class MediaInfo {
        final String pkg;
        /** PlaybackState.STATE_PLAYING==3 / STATE_PAUSED==2 / 其它. */
        final int state;
        /** getPlaybackState() 非空且 isActive() == true。 */
        final boolean active;
        MediaInfo(String pkg, int state, boolean active) {
            this.pkg = pkg; this.state = state; this.active = active;
        }
        boolean isPlaying() { return state == PlaybackState.STATE_PLAYING; }
        boolean isPaused() { return state == PlaybackState.STATE_PAUSED; }
    }

    boolean expired() {
        // With TTL_MS at 250, a refresh at time 10000 stays fresh through 10250 and expires from
        // 10251.
        return System.currentTimeMillis() - lastRefreshAt > TTL_MS;
    }

    /** 全量刷新。所有枚举独立 try：单项失败仅该项不更新，其余正常。 */
    void refresh(Context ctx) {
        if (ctx == null) return;
        // The timestamp is set before any reading, so a refresh whose reads all fail still counts
        // as fresh for TTL_MS.
        lastRefreshAt = System.currentTimeMillis();

        // 1) 屏亮
        try {
            PowerManager pm =
                    (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            screenOn = pm != null && pm.isInteractive();
        } catch (Throwable t) {
            Log.w("HyperHandSK", "SkContext screen failed: " + t);
        }

        // 2) 锁屏
        try {
            KeyguardManager km =
                    (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            locked = km != null && km.isKeyguardLocked();
        } catch (Throwable t) {
            Log.w("HyperHandSK", "SkContext keyguard failed: " + t);
        }

        // 3) 充电（ACTION_BATTERY_CHANGED sticky broadcast）
        try {
            // Registering a null receiver for the sticky battery broadcast only returns the last
            // such Intent; a null result leaves charging unchanged.
            Intent batt = ctx.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            if (batt != null) {
                int plugged = batt.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0);
                // Any nonzero EXTRA_PLUGGED value means charging, whatever the power source.
                charging = plugged != 0;
            }
        } catch (Throwable t) {
            Log.w("HyperHandSK", "SkContext battery failed: " + t);
        }

        // 4) running 全集 + 前台（ActivityManager.getRunningAppProcesses）
        Set<String> running = new HashSet<String>();
        String fg = detectProcesses(ctx, running);
        // A read that works lists at least the calling process, so an empty set means
        // detectProcesses failed and the previous running state stays. foregroundKnown, by
        // contrast, follows whether a foreground package was found.
        if (!running.isEmpty()) {
            runningKnown = true;
            // A fresh set is assigned each time instead of clearing the old one, so a reader still
            // holding the previous set is not affected by the update.
            runningPkgs = running;
        }
        foregroundPkg = fg;
        foregroundKnown = fg != null;

        // 5) MediaSession 枚举
        List<MediaInfo> list = detectSessions(ctx);
        // detectSessions returns null when the enumeration fails; sessionsKnown is then false, so
        // the media conditions treat the sessions as unknown rather than as none.
        sessionsKnown = list != null;
        sessions = list == null ? Collections.<MediaInfo>emptyList() : list;
    }

    // --------------------------------------------------------------- 枚举实现

    /** 枚举所有运行进程并填入 outPkgs，返回近似的前台包名（拿不到时 null）。 */
    @SuppressWarnings("deprecation")
    private static String detectProcesses(Context ctx, Set<String> outPkgs) {
        String fg = null;
        try {
            ActivityManager am = (ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            List<ActivityManager.RunningAppProcessInfo> procs =
                    am.getRunningAppProcesses();
            if (procs == null) return null;
            // Every package of every process goes into outPkgs. The foreground guess is the first
            // package of the first process reported at IMPORTANCE_FOREGROUND.
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (p.pkgList == null) continue;
                for (String pk : p.pkgList) {
                    if (pk != null) outPkgs.add(pk);
                }
                // importance==FOREGROUND 的 pkgList[0] 即视为前台（近似）
                if (fg == null && p.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && p.pkgList.length > 0) {
                    fg = p.pkgList[0];
                }
            }
            return fg;
        } catch (Throwable t) {
            Log.d("HyperHandSK", "SkContext processes failed: " + t);
            // Packages added before the exception stay in outPkgs, and any foreground package
            // already found is still returned.
            return fg;
        }
    }

    private static List<MediaInfo> detectSessions(Context ctx) {
        List<MediaInfo> out = new ArrayList<MediaInfo>();
        try {
            MediaSessionManager msm = (MediaSessionManager)
                    ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) return null;
            List<MediaController> ss = msm.getActiveSessions(null);
            if (ss == null) return null;
            for (MediaController c : ss) {
                try {
                    PlaybackState s = c.getPlaybackState();
                    // String.valueOf turns a null package name into the text "null". A session
                    // without a PlaybackState is recorded as STATE_NONE and inactive.
                    out.add(new MediaInfo(String.valueOf(c.getPackageName()),
                            s == null ? PlaybackState.STATE_NONE : s.getState(),
                            s != null && s.isActive()));
                } catch (Throwable ignored) { /* 单个控制器异常不影响其它 */ }
            }
        } catch (Throwable t) {
            Log.w("HyperHandSK", "SkContext sessions failed: " + t);
            return null;
        }
        return out;
    }

    // --------------------------------------------------------------- 查询 API

    /** 是否任意会话正在播放（STATE_PLAYING）。 */
    boolean anyPlaying() {
        for (MediaInfo m : sessions) {
            if (m.isPlaying()) return true;
        }
        return false;
    }

    /** 是否任意 [pkgs] 内的包名正在播放。 */
    boolean anyPlaying(List<String> pkgs) {
        for (MediaInfo m : sessions) {
            if (m.isPlaying() && contains(pkgs, m.pkg)) return true;
        }
        return false;
    }

    /** 是否任意 [pkgs] 内的包名处于暂停（STATE_PAUSED）。 */
    boolean anyPaused(List<String> pkgs) {
        for (MediaInfo m : sessions) {
            if (m.isPaused() && contains(pkgs, m.pkg)) return true;
        }
        return false;
    }

    /** [pkgs] 内是否有包名当前有媒体会话。 */
    boolean anySession(List<String> pkgs) {
        for (MediaInfo m : sessions) {
            if (contains(pkgs, m.pkg)) return true;
        }
        return false;
    }

    /** 任意【暂停】的 MediaSession：pkgs 非空时仅数其中的包名，否则全局。 */
    boolean anyPausedAny(List<String> pkgs) {
        for (MediaInfo m : sessions) {
            if (!m.isPaused()) continue;
            if (pkgs == null || pkgs.isEmpty() || contains(pkgs, m.pkg)) return true;
        }
        return false;
    }

    /** 是否任意 [pkgs] 内的包名正在运行。 */
    boolean anyRunning(List<String> pkgs) {
        // pkgs must not be null here; an empty list gives false.
        for (String pk : pkgs) {
            if (runningPkgs.contains(pk)) return true;
        }
        return false;
    }

    /**
     * A null package never matches. Elements of pkgs must be non-null, since each one is compared
     * with equals.
     */
    private static boolean contains(List<String> pkgs, String pk) {
        if (pk == null) return false;
        for (String q : pkgs) if (q.equals(pk)) return true;
        return false;
    }

    private static final long TTL_MS = 250L;
}
