/*
 * Hosts the Compose UI by creating the overview and settings view models and filling the overview
 * with current platform values. It refills them whenever either watched Settings.Global key
 * changes. The observer's handler uses the main looper, so each refresh runs on the UI thread. The
 * start page comes from the launching intent's "page" extra, which defaults to 0.
 */
package io.github.evrito.hyperhand

import android.content.Intent
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider

import io.github.evrito.hyperhand.smartkey.SmartKeyActivity

class HyperHandActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // edge-to-edge：内容延伸进状态栏 / 手势区
        enableEdgeToEdge()
        // 隐藏系统 ActionBar
        actionBar?.hide()

        val overviewVm = ViewModelProvider(this)[OverviewViewModel::class.java]
        val settingsVm = ViewModelProvider(this)[SettingsViewModel::class.java]
        // Filled before setContent so the first composition already reads platform values.
        pushState(overviewVm)
        // 平台开关 settings 表变化时刷新概览
        val obs = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                // Invalidated first so that the Cfg.get inside pushState reads again after the
                // change.
                Cfg.invalidate(); pushState(overviewVm)
            }
        }
        // notifyForDescendants is false, so only these exact URIs call onChange, and both keys
        // share one observer.
        arrayOf("oh_tuner_enabled", "oh_tuner_slide_enabled").forEach {
            contentResolver.registerContentObserver(Settings.Global.getUriFor(it), false, obs)
        }
        setContent {
            HyperTheme {
                val idx = intent?.getIntExtra("page", 0) ?: 0
                // Keyed on the activity so that recomposition reuses the same lambda.
                val openSmartKey = remember(this) {
                    { startActivity(Intent(this, SmartKeyActivity::class.java)) }
                }
                HyperHandApp(overviewVm, settingsVm, openSmartKey, idx)
            }
        }
    }

    /** 推平台真值，不做乐观反转。sysui/launcher 任一存活=2，否则1。 */
    private fun pushState(vm: OverviewViewModel) {
        val c = Cfg.get(this)
        // Only the newer timestamp matters. Any positive value counts as attached, so 0 and 1234
        // give 2.
        val attached = maxOf(
            Cfg.aliveTs(this, "oh_tuner_alive_sysui"),
            Cfg.aliveTs(this, "oh_tuner_alive_launcher"),
        ) > 0L
        vm.update(
            if (attached) 2 else 1, // 附着：SysUI / Launcher 任一存活=2，否则=1
            c.enabled,
            c.slideEnabled,
        )
    }
}
