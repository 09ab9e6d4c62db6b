/*
 * Stores smart-key rules as a JSON array in private shared preferences and mirrors each save into
 * Global Settings, along with a version counter, a CRC32 checksum and a timestamp. Every edit
 * (upsert, delete, duplicate, setEnabled) loads the full list, changes it and writes it back
 * through saveRules. saveRules commits to prefs, then syncs, then notifies listeners. Writing
 * Global Settings needs WRITE_SECURE_SETTINGS, which ensureSecureSettings tries to obtain through
 * su, blocking for up to eight seconds. A master on/off flag lives only in Global Settings.
 */
package io.github.evrito.hyperhand.smartkey.data

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import io.github.evrito.hyperhand.glass.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import org.json.JSONArray

/**
 * 规则仓库：持久化到本地 prefs，并把 JSON 镜像写入 Global Settings。
 *
 * Global Settings 中的 key：
 * - hyperhand_sk_rules       规则 JSON
 * - hyperhand_sk_rules_ver   版本号
 * - hyperhand_sk_rules_sum   CRC32
 * - hyperhand_sk_last_sync   同步时间
 */
class RuleRepository(private val context: Context) {

    private val prefs = context.getSharedPreferences("smartkey_rules", Context.MODE_PRIVATE)

    /** 数据变化回调 */
    private val listeners = mutableListOf<() -> Unit>()
    fun addListener(cb: () -> Unit) { listeners.add(cb) }
    fun removeListener(cb: () -> Unit) { listeners.remove(cb) }
    /**
     * Iterates over a snapshot, so a callback can add or remove listeners without disturbing the
     * loop.
     */
    private fun notifyChanged() { listeners.toList().forEach { it() } }

    fun loadRules(): List<Rule> {
        // No stored JSON yields an empty list. A malformed array stops parsing at the bad point,
        // and objects that fromJson rejects are skipped.
        val json = prefs.getString(KEY_RULES, null) ?: return emptyList()
        val list = mutableListOf<Rule>()
        // 解析出错时保留已解析出的规则
        runCatching {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i)?.let { Rule.fromJson(it) }
                if (r != null) list.add(r)
            }
        }
        // Highest priority comes first, so every later save also writes the rules in this order.
        return list.sortedByDescending { it.priority }
    }

    fun saveRules(rules: List<Rule>) {
        val json = JSONArray().apply { rules.forEach { put(it.toJson()) } }.toString()
        // The version goes up by one on every save, even when the rules have not changed.
        val version = prefs.getLong(KEY_VERSION, 0) + 1
        prefs.edit().putString(KEY_RULES, json).putLong(KEY_VERSION, version).apply()
        // Syncing can block for up to eight seconds when the permission is missing. The prefs
        // write above stays in place even if the sync is skipped.
        syncToHook(json, version)
        notifyChanged()
    }

    /** 把规则 JSON 同步到系统 Global Settings（需 WRITE_SECURE_SETTINGS） */
    private fun syncToHook(json: String, version: Long) {
        if (!ensureSecureSettings()) {
            Log.w(TAG, "syncToHook skipped: no WRITE_SECURE_SETTINGS")
            return
        }
        runCatching {
            val cr = context.contentResolver
            Settings.Global.putString(cr, K_RULES, json)
            Settings.Global.putString(cr, K_VERSION, version.toString())
            Settings.Global.putString(cr, K_SUM, checksum(json))
            // The timestamp uses the device locale and time zone.
            Settings.Global.putString(cr, K_SYNC, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
        }
    }

    /**
     * 补发一次同步：仅当 Global Settings 中的规则缺失时才写入。
     */
    fun syncNow() {
        runCatching {
            val existing = Settings.Global.getString(context.contentResolver, K_RULES)
            if (existing == null) {
                // 标记缺失，补发一次
                syncToHook(prefs.getString(KEY_RULES, null) ?: "[]", prefs.getLong(KEY_VERSION, 0))
            }
        }
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, and the unsigned CRC is written in decimal.
     */
    private fun checksum(s: String): String = CRC32().also { it.update(s.toByteArray()) }.value.toString()

    fun upsert(rule: Rule) {
        val list = loadRules().toMutableList()
        val idx = list.indexOfFirst { it.id == rule.id }
        // An existing id is replaced at its current position, and a new id is appended. Both end
        // up re-sorted on the next load.
        if (idx >= 0) list[idx] = rule else list.add(rule)
        saveRules(list)
    }

    fun delete(id: String) {
        saveRules(loadRules().filter { it.id != id })
    }

    fun duplicate(id: String): Rule? {
        val src = loadRules().firstOrNull { it.id == id } ?: return null
        // Priority minus one places the copy right after its source when sorted. For example, 5
        // becomes 4.
        val copy = src.copy(id = newId(), name = src.name + context.getString(R.string.sk_copy_suffix), priority = src.priority - 1)
        upsert(copy)
        return copy
    }

    fun setEnabled(id: String, enabled: Boolean) {
        val r = loadRules().firstOrNull { it.id == id } ?: return
        upsert(r.copy(enabled = enabled))
    }

    /**
     * Millisecond time in base 36, plus a random number shown in base 36. For example, 1000
     * becomes "rs".
     */
    fun newId(): String = "r_${System.currentTimeMillis().toString(36)}_${(1000..9999).random().toString(36)}"

    /** 检测当前启用规则集中的冲突（同 key+press 多条启用） */
    fun detectConflicts(): List<Conflict> {
        val enabled = loadRules().filter { it.enabled }
        val map = LinkedHashMap<Pair<KeyType, PressType>, MutableList<String>>()
        enabled.forEach { r ->
            r.mappings.forEach { m ->
                map.getOrPut(m.key to m.press) { mutableListOf() }.add(r.name)
            }
        }
        return map.filter { it.value.size > 1 }.map { (k, names) -> Conflict(k.first, k.second, names) }
    }

    /**
     * 确保当前 App 拥有 WRITE_SECURE_SETTINGS（Global 写权限）。
     * 用 `su pm grant` 命令，最多等待 8 秒，返回最终是否具备权限。
     */
    fun ensureSecureSettings(): Boolean {
        if (hasSecureSettings()) return true
        runCatching {
            val cmd = arrayOf("su", "-c", "pm grant ${context.packageName} android.permission.WRITE_SECURE_SETTINGS")
            val proc = Runtime.getRuntime().exec(cmd)
            // Int.MIN_VALUE marks that waitFor has not returned. A waitFor that throws records -1.
            val code = AtomicInteger(Int.MIN_VALUE)
            Thread { code.set(runCatching { proc.waitFor() }.getOrDefault(-1)) }.apply {
                isDaemon = true; start()
            }
            val deadline = System.currentTimeMillis() + 8_000
            // The calling thread polls every 50 ms until the exit code arrives or eight seconds
            // pass.
            while (code.get() == Int.MIN_VALUE && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val finished = code.get() != Int.MIN_VALUE
            // On timeout the su process is destroyed, and -1 is used as its exit code.
            if (!finished) runCatching { proc.destroy() }
            val exit = if (finished) code.get() else -1
            // Re-checking the permission covers a grant that succeeded even though the exit code
            // was non-zero or unknown.
            val ok = exit == 0 || hasSecureSettings()
            Log.i(TAG, "ensureSecureSettings code=$exit ok=$ok")
            return ok
        }.onFailure { Log.w(TAG, "ensureSecureSettings failed", it) }
        return false
    }

    private fun hasSecureSettings(): Boolean = runCatching {
        context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") ==
            PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    companion object {
        private const val TAG = "HyperHandSk"
        private const val KEY_RULES = "rules_json"
        private const val KEY_VERSION = "rules_version"
        const val K_MASTER = "hyperhand_sk_master"
        const val K_RULES = "hyperhand_sk_rules"
        const val K_VERSION = "hyperhand_sk_rules_ver"
        const val K_SUM = "hyperhand_sk_rules_sum"
        const val K_SYNC = "hyperhand_sk_last_sync"
    }

    fun isMasterEnabled(): Boolean = runCatching {
        Settings.Global.getString(context.contentResolver, K_MASTER) == "1"
    }.getOrDefault(false)

    fun setMasterEnabled(enabled: Boolean): Boolean {
        val v = if (enabled) "1" else "0"
        // A direct write is tried first, so su is only run when that write fails.
        if (writeMaster(v)) return true
        if (!ensureSecureSettings()) return false
        return writeMaster(v)
    }

    private fun writeMaster(value: String): Boolean = runCatching {
        val ok = Settings.Global.putString(context.contentResolver, K_MASTER, value)
        // Listeners are told only about a successful write.
        if (ok) notifyChanged()
        if (!ok) Log.w(TAG, "putString(master) returned false")
        ok
    }.getOrElse {
        Log.w(TAG, "putString(master) failed", it)
        false
    }
}
