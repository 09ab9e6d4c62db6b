/*
 * Builds a status snapshot by probing installed packages and reading two Settings.Global keys.
 * detect is the only entry point. A non-blank probe value counts as a live hook, and that value is
 * shown as a time when it parses as epoch milliseconds.
 */
package io.github.evrito.hyperhand.smartkey.data

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import io.github.evrito.hyperhand.glass.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App 侧检测：是否装 LSPosed、是否装本模块、Hook 心跳、配置同步痕迹。
 */
data class ModuleStatus(
    val lsposedInstalled: Boolean,
    val moduleInstalled: Boolean,
    val hookActive: Boolean,
    val lastHookReport: String,
    val lastConfigSync: String,
    val ruleCount: Int
) {
    companion object {
        const val KEY_HOOK_PROBE = "hyperhand_sk_hook_probe"
        const val KEY_LAST_SYNC = "hyperhand_sk_last_sync"

        fun detect(context: Context, ruleCount: Int): ModuleStatus {
            val pm = context.packageManager
            val lsposed = isInstalled(pm, "org.lsposed.manager") || isInstalled(pm, "org.lsposed.lspd")
            val mod = isInstalled(pm, "io.github.evrito.hyperhand")
            val probe = safeGetGlobal(context, KEY_HOOK_PROBE)
            // A blank but non-null probe leaves hookActive false, yet it still goes through
            // formatTimestamp and is shown unchanged.
            val hookActive = !probe.isNullOrBlank()
            val lastSync = safeGetGlobal(context, KEY_LAST_SYNC) ?: context.getString(R.string.sk_142)
            val hookReport = probe?.let { formatTimestamp(it) } ?: context.getString(R.string.sk_143)
            return ModuleStatus(lsposed, mod, hookActive, hookReport, lastSync, ruleCount)
        }

        /**
         * getPackageInfo throws for an absent package, and any Throwable is read as not installed.
         */
        private fun isInstalled(pm: PackageManager, pkg: String): Boolean = try {
            pm.getPackageInfo(pkg, 0); true
        } catch (_: Throwable) { false }

        /**
         * Any failure gives null, so detect falls back to its string resources.
         */
        private fun safeGetGlobal(context: Context, key: String): String? = try {
            Settings.Global.getString(context.contentResolver, key)
        } catch (_: Throwable) { null }

        private fun formatTimestamp(raw: String): String {
            // Non-numeric text is returned as is. A number is formatted in the default time zone
            // and locale.
            val ts = raw.trim().toLongOrNull() ?: return raw
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            return fmt.format(Date(ts))
        }
    }
}
