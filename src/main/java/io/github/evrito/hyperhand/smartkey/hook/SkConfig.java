/*
 * Keeps a cached rules snapshot built from settings keys and rebuilds it only when the version key
 * changes. get throttles real reads to one per CACHE_MS of uptime and compares the version string
 * with the last one seen. On a change it calls reload, which reads the rules text, checks it
 * against the stored CRC32 sum and parses it through SkModel. A change to the master flag alone
 * only copies the snapshot with the new flag. The static fields are shared by all callers, and any
 * failure leaves the previous snapshot in place.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

/**
 * 规则快照的版本门控缓存。
 *
 * 先廉价读 hyperhand_sk_rules_ver：变了才重读 rules 全量并校验 sum、重新 parse。
 * CACHE_MS 毫秒内最多真正读一次 Settings。
 */
final class SkConfig {

    /** 当前生效快照；初始 version 为 -1。 */
    private static volatile SkModel.Snapshot sSnapshot =
            new SkModel.Snapshot(-1L, "", false, Collections.emptyList());
    private static volatile long sLastCheckAt;
    private static volatile String sLastVersionSeen = null;

    static final String K_MASTER  = "hyperhand_sk_master";
    static final String K_RULES   = "hyperhand_sk_rules";
    static final String K_VERSION = "hyperhand_sk_rules_ver";
    static final String K_SUM     = "hyperhand_sk_rules_sum";
    static final String K_SYNC    = "hyperhand_sk_last_sync";

    private SkConfig() {}

    /** 获取当前生效快照（版本门控 + 节流）；读取失败时返回上次快照。 */
    static SkModel.Snapshot get(Context context) {
        final long now = SystemClock.uptimeMillis();
        // Throttling applies only once a version has been seen; while the version key is absent,
        // every call reads settings. With CACHE_MS at 400, calls at uptime 1000 and 1300 share one
        // read, and a call at 1401 reads again.
        if (sLastVersionSeen != null && now - sLastCheckAt < CACHE_MS) {
            return sSnapshot;
        }
        sLastCheckAt = now;
        try {
            if (context == null) return sSnapshot;
            final ContentResolver cr = context.getContentResolver();

            final String masterStr = readSetting(cr, K_MASTER);
            // Only "1" or any case of "true" turns the master flag on; "yes", an empty value or an
            // absent value give false.
            final boolean master = "1".equals(masterStr) || "true".equalsIgnoreCase(masterStr);

            final String ver = readSetting(cr, K_VERSION);
            if (!equal(ver, sLastVersionSeen)) {
                // The new version is recorded before reload runs, so it counts as seen even when
                // reload keeps the old snapshot.
                sLastVersionSeen = ver;
                reload(cr, ver);
            } else if (sLastVersionSeen == null) {
                // 仍无 ver：每次都尝试读一次 rules/master
                reload(cr, ver);
            } else if (sSnapshot.master != master) {
                // master 独立开关变了也应重建快照
                sSnapshot = new SkModel.Snapshot(sSnapshot.version, sSnapshot.checksum,
                        master, sSnapshot.rules);
                Log.i("HyperHandSK", "SkConfig master changed -> " + master);
            }
            return sSnapshot;
        } catch (Throwable t) {
            // 读取异常时返回上次快照（最坏不改变现状）。
            Log.w("HyperHandSK", "SkConfig.get failed, keep last snapshot: " + t);
            return sSnapshot;
        }
    }

    /** 强制刷新：下一次 get 跳过节流。 */
    static void invalidate() {
        // Zero puts the last check far in the past, so the next get reads settings again. The
        // cached version is left alone, so the snapshot is rebuilt only if the version or the
        // master flag differs.
        sLastCheckAt = 0L;
    }

    private static void reload(ContentResolver cr, String ver) {
        try {
            final String raw = readSetting(cr, K_RULES);
            final String sum = readSetting(cr, K_SUM);
            final String masterStr = readSetting(cr, K_MASTER);
            final boolean master = "1".equals(masterStr) || "true".equalsIgnoreCase(masterStr);
            // A missing or non-numeric version becomes 0; " 42 " parses to 42 after trimming.
            final long version = parseLong(ver, 0);
            // An empty rules value yields a snapshot with no rules rather than keeping the old
            // one.
            if (raw == null || raw.length() == 0) {
                sSnapshot = new SkModel.Snapshot(version, "", master, Collections.emptyList());
                return;
            }
            // The sum is checked only when one is stored, and a stored sum must equal the decimal
            // CRC32 of the raw text.
            if (sum != null && sum.length() > 0 && !equal(sum, crc32(raw))) {
                Log.w("HyperHandSK", "SkConfig checksum mismatch (ver=" + ver + "), keep last snapshot");
                return;
            }
            final List rules = SkModel.parseRules(raw);
            sSnapshot = new SkModel.Snapshot(version, sum == null ? "" : sum, master, rules);
            Log.i("HyperHandSK", "SkConfig loaded ver=" + version + " rules=" + rules.size() + " master=" + master);
        } catch (Throwable t) {
            Log.w("HyperHandSK", "SkConfig.reload failed, keep last snapshot: " + t);
        }
    }

    /**
     * Settings.Global is tried first, and Settings.System only when Global gives null or throws;
     * null comes back when neither has the key.
     */
    private static String readSetting(ContentResolver cr, String key) {
        try {
            final String v = Settings.Global.getString(cr, key);
            if (v != null) return v;
        } catch (Throwable ignored) {
        }
        try {
            return Settings.System.getString(cr, key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static long parseLong(String v, long dflt) {
        if (v == null) return dflt;
        try { return Long.parseLong(v.trim()); } catch (Throwable t) { return dflt; }
    }

    /** CRC32 of UTF-8 bytes, decimal string form. */
    static String crc32(String s) {
        final CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.UTF_8));
        return Long.toString(crc.getValue());
    }

    private static final long CACHE_MS = 400L;
}
