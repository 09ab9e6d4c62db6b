/*
 * Stores a condition as JSON holding its type id, enabled flag and package array.
 */
package io.github.evrito.hyperhand.smartkey.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一条条件：类型 + 相关包名列表，可单独启用/停用；与 JSON 互转。
 */
data class Condition(
    val type: ConditionType,
    val packages: List<String> = emptyList(),
    val enabled: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type.id)
        put("enabled", enabled)
        put("packages", JSONArray(packages))
    }
    companion object {
        fun fromJson(o: JSONObject): Condition? {
            // An unknown type id makes fromJson return null, so callers drop that condition.
            val type = ConditionType.from(o.optString("type")) ?: return null
            val arr = o.optJSONArray("packages")
            val pkgs = buildList {
                // A missing packages array yields an empty list, and enabled defaults to true when
                // absent.
                if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i))
            }
            return Condition(type, pkgs, o.optBoolean("enabled", true))
        }
    }
}
