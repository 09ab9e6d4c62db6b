/*
 * Lists the trigger conditions a rule can test. Each condition is tied to a lowercase string id,
 * which is the form that gets stored, and from maps a stored id back to its constant.
 */
package io.github.evrito.hyperhand.smartkey.data

/**
 * Hyper 智能按键 — 触发条件类型。
 */
enum class ConditionType(val id: String) {
    APP_PLAYING("app_playing"),
    APP_RUNNING("app_running"),
    APP_NOT_RUNNING("app_not_running"),

    ANY_APP_PLAYING("any_app_playing"),
    APP_FOREGROUND("app_foreground"),
    APP_NOT_FOREGROUND("app_not_foreground"),
    APP_PAUSED("app_paused"),
    APP_NO_SESSION("app_no_session"),

    SCREEN_ON("screen_on"),
    SCREEN_OFF("screen_off"),
    UNLOCKED("unlocked"),
    LOCKED("locked"),
    CHARGING("charging"),
    NOT_CHARGING("not_charging"),

    AUDIO_PLAYING("audio_playing"),
    AUDIO_PAUSED("audio_paused"),
    AUDIO_STOPPED("audio_stopped"),
    NO_MEDIA_SESSION("no_media_session"),
    MULTIPLE_SESSIONS("multiple_sessions");

    companion object {
        /**
         * Unlike Logic and PressType, a null or unknown id yields null instead of a default, so
         * callers must handle an unrecognised condition. Matching is exact and case-sensitive.
         */
        fun from(id: String?): ConditionType? {
            val raw = id ?: return null
            return values().firstOrNull { it.id == raw }
        }
    }
}
