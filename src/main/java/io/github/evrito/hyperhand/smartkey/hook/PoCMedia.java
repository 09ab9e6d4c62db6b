/*
 * Skips to the next track on a media session that is currently playing, and does nothing
 * otherwise. next fetches the active session controllers and lets pickTarget choose the first one
 * reporting STATE_PLAYING. It then sends skipToNext through that controller's transport controls,
 * and each missing piece ends the call early with a log line.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.util.Log;

import java.util.List;

/**
 * 对当前正在播放的媒体会话执行「下一首」；无播放会话时不动作。
 */
final class PoCMedia {

    /**
     * Any exception, including one from the system service calls, is caught and logged, so callers
     * never see a failure from this method.
     */
    static void next(Context context) {
        try {
            MediaSessionManager msm =
                    (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) {
                Log.w("HyperHandSK", "media: MediaSessionManager null");
                return;
            }
            List<MediaController> controllers = msm.getActiveSessions(null);
            Log.i("HyperHandSK", "media: activeSessions="
                    + (controllers == null ? -1 : controllers.size()));
            // A null or empty list, or a list with no playing session, yields null here.
            MediaController target = pickTarget(controllers);
            if (target == null) {
                Log.i("HyperHandSK", "media: no playing session, skip (不误控其它应用)");
                return;
            }
            MediaController.TransportControls tc = target.getTransportControls();
            if (tc == null) {
                Log.w("HyperHandSK", "media: transportControls null for "
                        + target.getPackageName());
                return;
            }
            tc.skipToNext();
            Log.i("HyperHandSK", "media: skipToNext -> " + target.getPackageName());
        } catch (Throwable t) {
            Log.w("HyperHandSK", "media: next failed (ignored): " + t);
        }
    }

    /**
     * 挑列表中第一个 playback state == STATE_PLAYING 的 session；无则 null，不动作。
     * 不以 PlaybackState.isActive() 作为判断依据，仅记录到日志。
     */
    private static MediaController pickTarget(List<MediaController> controllers) {
        if (controllers == null || controllers.isEmpty()) return null;
        MediaController first = null;
        // The loop runs to the end even after a match so that every session's state is logged. The
        // first == null check keeps the earliest playing one, so for [A paused, B playing, C
        // playing] B is chosen.
        for (MediaController c : controllers) {
            try {
                PlaybackState s = c.getPlaybackState();
                // A session with no PlaybackState counts as STATE_NONE and can never be chosen.
                final int state = s == null ? PlaybackState.STATE_NONE : s.getState();
                Log.i("HyperHandSK", "media session: pkg=" + c.getPackageName()
                        + " state=" + state + " active=" + (s != null && s.isActive()));
                if (state == PlaybackState.STATE_PLAYING && first == null) {
                    first = c;
                }
            } catch (Throwable ignored) { /* 单个控制器异常不中断 */ }
        }
        return first;
    }
}
