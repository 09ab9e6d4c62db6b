/*
 * Defines the identifiers for keys, press types, condition types and actions, together with the
 * value classes for the rules the key engine evaluates. parseRules reads a JSON array of rule
 * objects, and each Rule.fromJson builds its Condition and Mapping lists. Malformed entries are
 * dropped one at a time instead of failing the whole parse. Only text that is not a JSON array
 * raises an exception. Rules come back sorted from highest to lowest priority.
 */
package io.github.evrito.hyperhand.smartkey.hook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SkModel {

    private SkModel() {
    }

    static final String K_VOLUME_UP = "volume_up";
    static final String K_VOLUME_DOWN = "volume_down";

    static final String P_SHORT = "short";
    static final String P_LONG = "long";
    static final String P_DOUBLE = "double";
    static final String P_REPEAT = "repeat";

    static final String C_APP_PLAYING = "app_playing";
    static final String C_APP_RUNNING = "app_running";
    static final String C_APP_NOT_RUNNING = "app_not_running";
    static final String C_ANY_APP_PLAYING = "any_app_playing";
    static final String C_APP_FOREGROUND = "app_foreground";
    static final String C_APP_NOT_FOREGROUND = "app_not_foreground";
    static final String C_APP_PAUSED = "app_paused";
    static final String C_APP_NO_SESSION = "app_no_session";
    static final String C_SCREEN_ON = "screen_on";
    static final String C_SCREEN_OFF = "screen_off";
    static final String C_UNLOCKED = "unlocked";
    static final String C_LOCKED = "locked";
    static final String C_CHARGING = "charging";
    static final String C_NOT_CHARGING = "not_charging";
    static final String C_AUDIO_PLAYING = "audio_playing";
    static final String C_AUDIO_PAUSED = "audio_paused";
    static final String C_AUDIO_STOPPED = "audio_stopped";
    static final String C_NO_MEDIA_SESSION = "no_media_session";
    static final String C_MULTIPLE_SESSIONS = "multiple_sessions";

    static final String A_PLAY_PAUSE = "play_pause";
    static final String A_PLAY = "play";
    static final String A_PAUSE = "pause";
    static final String A_NEXT = "next";
    static final String A_PREVIOUS = "previous";
    /**
     * The engine treats this action as doing nothing: it never reaches the sink, and the key's
     * normal volume step is kept.
     */
    static final String A_PASS = "pass_through";

    /**
     * One key-and-press binding. Its timing fields are always inside their ranges once
     * constructed.
     */
    static final class Mapping {
        final String key;
        final String press;
        final String action;
        final int longPressMs;
        final int doubleTapMs;
        final int repeatCount;

        Mapping(String key,
                String press,
                String action,
                int longPressMs,
                int doubleTapMs,
                int repeatCount) {
            this.key = key;
            this.press = press;
            this.action = action;
            // An out-of-range value falls back to the default, not to the nearest bound. For
            // example, longPressMs 50 becomes 500 and 6000 also becomes 500.
            this.longPressMs = clamp(longPressMs, 100, 5000, 500);
            this.doubleTapMs = clamp(doubleTapMs, 100, 2000, 300);
            this.repeatCount = clamp(repeatCount, 2, 20, 3);
        }

        /**
         * A missing or empty key drops the mapping. press defaults to short and action to
         * pass_through, so a bare key entry consumes the key and replays the volume step.
         */
        static Mapping fromJson(JSONObject o) {
            String key = o.optString("key", "");
            if (key.length() == 0) return null;
            return new Mapping(key,
                    o.optString("press", P_SHORT),
                    o.optString("action", A_PASS),
                    o.optInt("longPressMs", 500),
                    o.optInt("doubleTapMs", 300),
                    o.optInt("repeatCount", 3));
        }

        private static int clamp(int v, int min, int max, int def) {
            return v < min || v > max ? def : v;
        }
    }

    static final class Condition {
        final String type;
        final boolean enabled;
        final List<String> packages;

        Condition(String type, boolean enabled, List<String> packages) {
            this.type = type;
            this.enabled = enabled;
            this.packages = packages == null ? Collections.<String>emptyList() : packages;
        }

        /**
         * A missing type drops the condition. Empty package strings are skipped, and a condition
         * is enabled unless it says otherwise.
         */
        static Condition fromJson(JSONObject o) {
            String type = o.optString("type", "");
            if (type.length() == 0) return null;
            List<String> pkgs = new ArrayList<>();
            JSONArray a = o.optJSONArray("packages");
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    String p = a.optString(i, "");
                    if (p.length() > 0) pkgs.add(p);
                }
            }
            return new Condition(type, o.optBoolean("enabled", true), pkgs);
        }
    }

    /**
     * The engine evaluates conditions with andLogic and uses the mappings in list order when
     * filling slots.
     */
    static final class Rule {
        final String id;
        final String name;
        final boolean enabled;
        final boolean andLogic;
        final int priority;
        final List<Condition> conditions;
        final List<Mapping> mappings;

        Rule(String id,
             String name,
             boolean enabled,
             boolean andLogic,
             int priority,
             List<Condition> conditions,
             List<Mapping> mappings) {
            this.id = id;
            this.name = name;
            this.enabled = enabled;
            this.andLogic = andLogic;
            this.priority = priority;
            this.conditions = conditions;
            this.mappings = mappings;
        }

        /**
         * A rule without an id is dropped, and name falls back to the id.
         */
        static Rule fromJson(JSONObject o) {
            String id = o.optString("id", "");
            if (id.length() == 0) return null;
            List<Condition> conds = new ArrayList<>();
            JSONArray ca = o.optJSONArray("conditions");
            if (ca != null) {
                for (int i = 0; i < ca.length(); i++) {
                    JSONObject co = ca.optJSONObject(i);
                    if (co == null) continue;
                    Condition c = Condition.fromJson(co);
                    if (c != null) conds.add(c);
                }
            }
            List<Mapping> maps = new ArrayList<>();
            JSONArray ma = o.optJSONArray("mappings");
            if (ma != null) {
                for (int i = 0; i < ma.length(); i++) {
                    JSONObject mo = ma.optJSONObject(i);
                    if (mo == null) continue;
                    Mapping m = Mapping.fromJson(mo);
                    if (m != null) maps.add(m);
                }
            }
            // Any logic value other than "or", in any case, means AND; for example "Or" gives OR
            // and "xor" gives AND.
            String logic = o.optString("logic", "and");
            return new Rule(id,
                    o.optString("name", id),
                    o.optBoolean("enabled", true),
                    !"or".equalsIgnoreCase(logic),
                    o.optInt("priority", 0),
                    conds,
                    maps);
        }
    }

    /**
     * A loaded configuration; the engine uses master as a global switch and passes every key when
     * it is false.
     */
    static final class Snapshot {
        final long version;
        final String checksum;
        final boolean master;
        final List<Rule> rules;

        Snapshot(long version, String checksum, boolean master, List<Rule> rules) {
            this.version = version;
            this.checksum = checksum;
            this.master = master;
            this.rules = rules;
        }
    }

    /**
     * Null or empty input returns an empty list that cannot be modified.
     */
    static List<Rule> parseRules(String json) {
        if (json == null || json.length() == 0) return Collections.emptyList();
        JSONArray arr;
        try {
            arr = new JSONArray(json);
        } catch (JSONException e) {
            throw new RuntimeException("invalid rules json", e);
        }
        List<Rule> rules = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Rule r = Rule.fromJson(o);
            if (r != null) rules.add(r);
        }
        // Highest priority first.
        Collections.sort(rules, new Comparator<Rule>() {
            @Override
            public int compare(Rule a, Rule b) {
                // b is compared before a to get descending order. Collections.sort is stable, so
                // priorities 0, 5a, 5b come out as 5a, 5b, 0 and equal priorities keep their JSON
                // order.
                return Integer.compare(b.priority, a.priority);
            }
        });
        return rules;
    }
}
