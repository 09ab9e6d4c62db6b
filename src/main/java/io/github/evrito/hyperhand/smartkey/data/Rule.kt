/*
 * One smart-key rule: when its conditions hold (combined by logic), its key mappings fire. It
 * round-trips through the JSON that RuleRepository stores and the hook's SkModel.parseRules reads
 * (id, name, enabled, priority, logic, conditions, mappings), plus the description the editor keeps.
 */
package io.github.evrito.hyperhand.smartkey.data

import org.json.JSONArray
import org.json.JSONObject

data class Rule(
    val id: String,
    val name: String = "",
    val description: String = "",
    val enabled: Boolean = true,
    val priority: Int = 0,
    val logic: Logic = Logic.AND,
    val conditions: List<Condition> = emptyList(),
    val mappings: List<KeyMapping> = emptyList(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("description", description)
        .put("enabled", enabled)
        .put("priority", priority)
        .put("logic", logic.id)
        .put("conditions", JSONArray(conditions.map { it.toJson() }))
        .put("mappings", JSONArray(mappings.map { it.toJson() }))

    companion object {
        /** Null without an id, as the hook drops such a rule too; unknown entries are skipped. */
        fun fromJson(o: JSONObject): Rule? {
            val id = o.optString("id")
            if (id.isEmpty()) return null
            fun <T> list(key: String, parse: (JSONObject) -> T?): List<T> = buildList {
                val arr = o.optJSONArray(key) ?: return@buildList
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(parse)?.let { add(it) }
            }
            return Rule(
                id = id,
                name = o.optString("name", id),
                description = o.optString("description"),
                enabled = o.optBoolean("enabled", true),
                priority = o.optInt("priority", 0),
                logic = Logic.from(o.optString("logic")),
                conditions = list("conditions", Condition::fromJson),
                mappings = list("mappings", KeyMapping::fromJson),
            )
        }
    }
}
