/*
 * Binds one key and press type to an action with timing thresholds, and round-trips that binding
 * through JSON using each enum's string id.
 */
package io.github.evrito.hyperhand.smartkey.data

import org.json.JSONObject

data class KeyMapping(
    val key: KeyType,
    val press: PressType = PressType.SHORT,
    val action: ActionType = ActionType.PASS_THROUGH,
    val longPressMs: Int = 500,
    val doubleTapMs: Int = 300,
    val repeatCount: Int = 3
) {
    fun toJson(): JSONObject = JSONObject()
        .put("key", key.id)
        .put("press", press.id)
        .put("action", action.id)
        .put("longPressMs", longPressMs)
        .put("doubleTapMs", doubleTapMs)
        .put("repeatCount", repeatCount)

    companion object {
        // Returns null only when the key id is absent or unknown, because KeyType.from finds no
        // match. An unknown press id becomes SHORT, and missing numbers get 500, 300 and 3,
        // matching the constructor defaults.
        fun fromJson(o: JSONObject): KeyMapping? {
            val k = KeyType.from(o.optString("key")) ?: return null
            return KeyMapping(
                key = k,
                press = PressType.from(o.optString("press")),
                action = ActionType.from(o.optString("action")),
                longPressMs = o.optInt("longPressMs", 500),
                doubleTapMs = o.optInt("doubleTapMs", 300),
                repeatCount = o.optInt("repeatCount", 3)
            )
        }
    }
}
