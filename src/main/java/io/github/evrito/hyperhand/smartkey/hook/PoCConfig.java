/*
 * A snapshot of four switches read from Settings.Global. It is shared by the whole process and
 * rebuilt at most once per 500 ms of uptime, so lookups made on every key press stay cheap. get is
 * synchronized, so concurrent callers receive the same instance. Because the instance is shared,
 * writing its fields would affect every caller until the next refresh.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

/**
 * 运行时配置：直读 Settings.Global，结果缓存 500 毫秒。
 *
 * 配置键（命名空间 <code>hyperhand_sk_poc_*</code>）：
 * <ul>
 *   <li><code>hyperhand_sk_poc_capture</code> bool，默认 true：是否打印按键观察日志。</li>
 *   <li><code>hyperhand_sk_poc_consume_up</code> bool，默认 false：是否吞掉音量加。</li>
 *   <li><code>hyperhand_sk_poc_consume_down</code> bool，默认 false：是否吞掉音量减。</li>
 *   <li><code>hyperhand_sk_poc_media_next</code> bool，默认 false：按音量键时是否跳下一首。</li>
 * </ul>
 * 值为 "true"（不区分大小写）或 "1" 视为真；未设置或为空时取默认值。
 */
final class PoCConfig {

    static final String TAG = "HyperHandSK";

    static final String PREFIX = "hyperhand_sk_poc_";
    static final String K_CAPTURE = PREFIX + "capture";
    static final String K_CONSUME_UP = PREFIX + "consume_up";
    static final String K_CONSUME_DOWN = PREFIX + "consume_down";
    static final String K_MEDIA_NEXT = PREFIX + "media_next";
    static final String K_LAST_SYNC = PREFIX + "last_sync";

    /**
     * The field default matches the default passed to bool for K_CAPTURE.
     */
    boolean capture = true;
    boolean consumeUp;
    boolean consumeDown;
    boolean mediaNext;

    private static PoCConfig sCached;
    private static long sCachedAt;

    static synchronized PoCConfig get(Context ctx) {
        // Uptime is unaffected by wall-clock changes. Example: a snapshot cached at 1000 is reused
        // at 1499 and rebuilt at 1500.
        long now = SystemClock.uptimeMillis();
        if (sCached != null && (now - sCachedAt) < 500) return sCached;
        PoCConfig c = new PoCConfig();
        try {
            ContentResolver cr = ctx.getContentResolver();
            c.capture = bool(cr, K_CAPTURE, true);
            c.consumeUp = bool(cr, K_CONSUME_UP, false);
            c.consumeDown = bool(cr, K_CONSUME_DOWN, false);
            c.mediaNext = bool(cr, K_MEDIA_NEXT, false);
        } catch (Throwable t) {
            // 读异常统一降级到安全默认（只记录不拦）。
            Log.w(TAG, "PoCConfig read failed, use safe defaults (no consume)", t);
            c.capture = true; c.consumeUp = false; c.consumeDown = false; c.mediaNext = false;
        }
        // A snapshot built from the fallback values is cached as well, so a failed read is retried
        // only after 500 ms.
        sCached = c;
        sCachedAt = now;
        return c;
    }

    private static boolean bool(ContentResolver cr, String key, boolean def) {
        try {
            String v = Settings.Global.getString(cr, key);
            if (v == null || v.length() == 0) return def;
            // Examples: " TRUE " and "1" are true, while "yes" and "0" are false. A
            // whitespace-only value passes the empty check but trims to "", so it yields false
            // even when def is true.
            return "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
        } catch (Throwable t) {
            return def;
        }
    }
}
