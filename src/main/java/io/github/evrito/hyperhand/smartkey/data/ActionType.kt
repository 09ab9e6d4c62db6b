/*
 * Maps stored string ids to button actions. from() scans values() in order and returns
 * PASS_THROUGH for a null or unmatched id.
 */
package io.github.evrito.hyperhand.smartkey.data

/**
 * 一个按钮要做的事。未知 id 回落为 [PASS_THROUGH]。
 */
enum class ActionType(val id: String) {
    PASS_THROUGH("pass_through"),
    NEXT("next"),
    PREVIOUS("previous"),
    PLAY("play"),
    PAUSE("pause"),
    PLAY_PAUSE("play_pause");

    companion object {
        fun from(id: String?): ActionType = values().firstOrNull { it.id == id } ?: PASS_THROUGH
    }
}
