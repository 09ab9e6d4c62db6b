/*
 * Stores an in-app language choice in a private SharedPreferences file and pushes it to the
 * platform's per-app locale through LocaleManager. select writes the chosen code and then applies
 * it. applyOnStart reconciles the stored code with the per-app locale that is already active. If
 * the active locale maps to a supported code, the stored code is updated to match; otherwise the
 * stored code is applied. CODES, names and summaries share one index order, so a list built from
 * names or summaries maps straight back through currentIndex and select. Every LocaleManager call
 * sits inside a catch, so a failure leaves the locale as it was.
 */
package io.github.evrito.hyperhand;

import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Lightweight in-app language selector (overrides system locale per app via
 * LocaleManager).
 *
 * Scheme:
 *   "system"  -> follow the system language
 *   "zh-Hans" -> 简体中文   "zh-Hant" -> 繁體中文   "en" -> English
 *
 * The selection is stored under the pref key "language_v2".
 */
public final class Lang {

    /**
     * The preferences file name is distinct from the key, so the language choice lives in its own
     * file under KEY.
     */
    private static final String PREF = "hyperhand_ui";
    private static final String KEY = "language_v2";
    public static final String DEFAULT_CODE = "system";
    // Same order as names()/summaries(); currentIndex/select index this array directly.
    public static final String[] CODES = {"system", "zh-Hans", "zh-Hant", "en"};

    private Lang() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Index of the currently-stored selection in CODES (0, i.e. "system", if unknown). */
    public static int currentIndex(Context c) {
        String code = prefs(c).getString(KEY, DEFAULT_CODE);
        // A linear scan finds the position; for example, a stored "zh-Hant" yields 2, and a stored
        // string not in CODES falls through to 0.
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) return i;
        }
        return 0;
    }

    /** Localized display names, same order as CODES. */
    public static String[] names(Context c) {
        // Entries must stay at the same positions as in CODES. Adding a language means inserting
        // at the same index here, in summaries and in CODES.
        return new String[]{
            c.getString(R.string.lang_system),
            c.getString(R.string.lang_zh_hans),
            c.getString(R.string.lang_zh_hant),
            c.getString(R.string.lang_en),
        };
    }

    /** Localized one-line descriptions, same order as CODES. */
    public static String[] summaries(Context c) {
        return new String[]{
            c.getString(R.string.lang_system_summary),
            c.getString(R.string.lang_zh_hans_summary),
            c.getString(R.string.lang_zh_hant_summary),
            c.getString(R.string.lang_en_summary),
        };
    }

    /**
     * Apply and persist a selection by CODES index (clamped into range).
     * Does not restart or navigate itself.
     */
    public static void select(Context c, int index) {
        // Out-of-range indexes are clamped rather than rejected: 7 becomes 3 ("en") and -1 becomes
        // 0 ("system").
        int i = Math.max(0, Math.min(CODES.length - 1, index));
        // The pref is queued before the locale change, so it already holds the new code by the
        // time any reaction to the change reads it.
        prefs(c).edit().putString(KEY, CODES[i]).apply();
        apply(c, CODES[i]);
    }

    /** Apply a stored selection at startup (also bootstraps "system" on first run). */
    public static void applyOnStart(Context c) {
        SharedPreferences p = prefs(c);
        try {
            // When the lookup returns null or throws, the code below either bootstraps "system" or
            // reaches the catch. Both paths end in apply(), which itself returns quietly.
            LocaleManager lm = (LocaleManager) c.getSystemService(Context.LOCALE_SERVICE);
            // Reconciliation happens only once a pref exists. If the active per-app locale maps to
            // a supported code, that code wins over the stored one.
            if (lm != null && p.contains(KEY)) {
                // Keep the stored pref in sync with the active per-app locale.
                String active = codeOf(lm.getApplicationLocales());
                String stored = p.getString(KEY, DEFAULT_CODE);
                if (active != null) {
                    // Example: the stored value is "en" and the active list is [zh-TW]. codeOf
                    // gives "zh-Hant", so the pref is rewritten to "zh-Hant" and nothing is
                    // applied.
                    if (!active.equals(stored)) p.edit().putString(KEY, active).apply();
                } else {
                    // Active locale matches no supported code: re-apply the stored pref.
                    apply(c, stored);
                }
                // Returning here skips the bootstrap below, which would otherwise reset the locale
                // to "system".
                return;
            }
            // No stored pref yet (or no LocaleManager): bootstrap "system".
            if (!p.contains(KEY)) p.edit().putString(KEY, DEFAULT_CODE).apply();
            // On first run this sets an empty locale list, which also clears any per-app locale
            // that was already set. When lm is null, apply finds no LocaleManager and does
            // nothing.
            apply(c, DEFAULT_CODE);
        } catch (Throwable t) {
            // Any failure falls back to applying whatever is stored, or "system" when nothing is
            // stored.
            apply(c, prefs(c).getString(KEY, DEFAULT_CODE));
        }
    }

    /**
     * Map an active app LocaleList to one of our CODES. An empty (or null)
     * LocaleList means "system". Returns null for an active locale that
     * matches no supported code.
     */
    private static String codeOf(LocaleList active) {
        // The platform reports an empty list when the app follows the system language, so that
        // case maps to "system".
        if (active == null || active.isEmpty()) return DEFAULT_CODE;
        Locale top = active.get(0);
        // Only the first, highest-priority locale of the list is considered.
        String lang = top.getLanguage();
        for (String code : CODES) {
            // "system" is not a language tag. It is covered by the empty-list case above.
            if (DEFAULT_CODE.equals(code)) continue;
            Locale forCode = Locale.forLanguageTag(code);
            // For "en" only the language must match, so en-GB or en-US both map to "en".
            if (!forCode.getLanguage().equals(lang)) continue;
            String codeScript = forCode.getScript();
            String topScript = top.getScript();
            // A tag can express a script directly ("zh-Hans") or only
            // implicitly via region code ("zh-CN" == zh-Hans, "zh-TW" ==
            // zh-Hant).
            if (!topScript.isEmpty()) {
                if (!topScript.equals(codeScript)) continue;
            } else if (!codeScript.isEmpty()) {
                String country = top.getCountry();
                // Examples: zh-Hant-HK carries a script and matches "zh-Hant" directly. zh-CN has
                // no script, so its country CN selects "zh-Hans". A bare "zh" has neither script
                // nor country, fails both Chinese codes and ends in null.
                boolean matches = ("Hans".equals(codeScript) && (
                        "CN".equals(country) || "SG".equals(country) || "MY".equals(country)))
                    || ("Hant".equals(codeScript) && (
                        "TW".equals(country) || "HK".equals(country) || "MO".equals(country)));
                if (!matches) continue;
            }
            return code;
        }
        // Null tells applyOnStart to re-apply the stored code instead of adopting the active one.
        return null;
    }

    /**
     * Errors of any kind are swallowed, and a missing LocaleManager makes this a no-op.
     */
    private static void apply(Context c, String code) {
        try {
            LocaleManager lm = (LocaleManager) c.getSystemService(Context.LOCALE_SERVICE);
            if (lm == null) return;
            // "system" is represented as an EMPTY LocaleList: empty = follow
            // system locale and clears any earlier explicit override.
            LocaleList want;
            if (DEFAULT_CODE.equals(code)) {
                want = LocaleList.getEmptyLocaleList();
            } else {
                // Each non-system code becomes a one-locale list such as [zh-Hans].
                want = LocaleList.forLanguageTags(code);
            }
            // An unchanged list is not set again, so calling this on every start does not trigger
            // a locale change each time.
            if (!want.equals(lm.getApplicationLocales())) lm.setApplicationLocales(want);
        } catch (Throwable ignored) {}
    }
}
