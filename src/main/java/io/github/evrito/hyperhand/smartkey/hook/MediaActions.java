/*
 * Carries out media commands and volume steps for SkEngine's action sink, always on the main
 * thread through one shared Handler. performAsync drops null and "pass_through" actions and posts
 * perform. perform lists the active media sessions, chooses one through pick, and maps the action
 * string to a TransportControls call. Unknown strings are logged and ignored. adjustVolumeAsync
 * moves the music stream by one step. No exception ever reaches the caller.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import java.util.List;

/**
 * MediaSession 媒体控制：上一首/下一首/播放/暂停走 MediaSession.TransportControls，
 * 且仅在选到目标 session 时才动作。
 *
 * play_pause：选中会话 PlaybackState == PLAYING 时 pause()，其余一律 play()。
 *
 * 所有动作投递到主线程执行，异常一律吞掉。
 */
final class MediaActions {

    private static final String TAG = "HyperHandSK";

    /**
     * A single handler is created when the class loads. Posting through it keeps media and audio
     * calls off the thread that intercepts keys.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MediaActions() {}

    /** 异步执行一次媒体动作。pass_through/null 忽略。 */
    static void performAsync(Context ctx, String action, List<String> targetPkgs) {
        // Filtering happens before posting, so ignored actions never queue any work.
        if (ctx == null || action == null || "pass_through".equals(action)) return;
        MAIN.post(new Runnable() {
            @Override public void run() { perform(ctx, action, targetPkgs); }
        });
    }

    /**
     * 音量补偿：直接给 STREAM_MUSIC 调一档并显示音量条。
     * keyCode 为 VOLUME_UP 时加，否则减。异步、主线程、catch 吞异常。
     */
    static void adjustVolumeAsync(Context ctx, int keyCode) {
        if (ctx == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    AudioManager am =
                            (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (am == null) return;
                    int adj = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? AudioManager.ADJUST_RAISE
                                                                      : AudioManager.ADJUST_LOWER;
                    // The music stream is adjusted whatever stream is currently active.
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            adj, AudioManager.FLAG_SHOW_UI);
                    Log.i(TAG, "media: volume " + (adj == AudioManager.ADJUST_RAISE ? "up" : "down") + " (compensate)");
                } catch (Throwable t) {
                    Log.w(TAG, "media: volume adjust failed (ignored): " + t);
                }
            }
        });
    }

    static void perform(Context ctx, String action, List<String> targetPkgs) {
        try {
            MediaSessionManager msm =
                    (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) {
                Log.w(TAG, "media: MediaSessionManager null");
                return;
            }
            // 传 null 监听器，仅枚举活动会话。
            List<MediaController> sessions = msm.getActiveSessions(null);
            if (sessions == null || sessions.isEmpty()) {
                Log.i(TAG, "media: no active sessions, skip");
                return;
            }
            // pick can return null even when sessions exist, for example when every session is
            // stopped or none belongs to targetPkgs.
            MediaController target = pick(sessions, targetPkgs, action);
            if (target == null) {
                Log.i(TAG, "media: no playing target session, skip (不误控其它应用)");
                return;
            }
            MediaController.TransportControls tc = target.getTransportControls();
            if (tc == null) return;
            // String.valueOf lets a null package name log as "null".
            String pkg = String.valueOf(target.getPackageName());
            if ("next".equals(action)) {
                tc.skipToNext();
            } else if ("previous".equals(action)) {
                tc.skipToPrevious();
            } else if ("play".equals(action)) {
                tc.play();
            } else if ("pause".equals(action)) {
                tc.pause();
            } else if ("play_pause".equals(action)) {
                // Example: a session that is PAUSED, or one that reports no state at all, receives
                // play(). Only a PLAYING session receives pause().
                PlaybackState ps = target.getPlaybackState();
                if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) {
                    tc.pause();
                } else {
                    // 非 PLAYING（含 PAUSED/STOPPED/null 等）统一 play()。
                    tc.play();
                }
            } else {
                Log.w(TAG, "media: unknown action " + action);
                // Returning here skips the success log for an action that was not performed.
                return;
            }
            Log.i(TAG, "media: " + action + " -> " + pkg);
        } catch (Throwable t) {
            Log.w(TAG, "media: " + action + " failed (ignored): " + t);
        }
    }

    /**
     * 目标会话：有绑定包名时只看这些包。优先取首个正在播放的会话，
     * 其次首个暂停的，再次首个缓冲/快进/快退中的；都没有返回 null。
     */
    private static MediaController pick(List<MediaController> sessions, List<String> targetPkgs,
                                        String action) {
        // An empty list counts as unbound, just like null, so every package is eligible. Examples:
        // [A paused, B playing] gives B. [A buffering, B paused] gives B, because paused outranks
        // buffering whatever the order. A list of only stopped sessions gives null.
        boolean bound = targetPkgs != null && !targetPkgs.isEmpty();
        MediaController playing = null;
        MediaController firstPaused = null;
        MediaController firstFocused = null;
        for (MediaController mc : sessions) {
            try {
                String pkg = String.valueOf(mc.getPackageName());
                if (bound && !contains(targetPkgs, pkg)) continue;
                PlaybackState ps = mc.getPlaybackState();
                // A missing state becomes 0, which matches none of the three branches, so such a
                // session is never chosen.
                int st = (ps == null) ? PlaybackState.STATE_NONE : ps.getState();
                if (st == PlaybackState.STATE_PLAYING) {
                    if (playing == null) playing = mc;
                } else if (st == PlaybackState.STATE_PAUSED) {
                    if (firstPaused == null) firstPaused = mc;
                } else if ((st == PlaybackState.STATE_BUFFERING
                           || st == PlaybackState.STATE_FAST_FORWARDING
                           || st == PlaybackState.STATE_REWINDING) && firstFocused == null) {
                    firstFocused = mc;
                }
            } catch (Throwable ignored) {}
        }
        if (bound) {
            // 无正在播放的已绑定会话时，兜底到暂停的已绑定会话
            if (playing == null) return firstPaused != null ? firstPaused : firstFocused;
            return playing;
        }
        if (playing == null) {
            return firstPaused != null ? firstPaused : firstFocused;
        }
        return playing;
    }

    private static boolean contains(List<String> list, String pkg) {
        // Package names must match exactly, including case.
        for (String s : list) if (s.equals(pkg)) return true;
        return false;
    }
}
