/*
 * Checks the rules under the settings page: how Cfg reads Settings.Global, what SettingsViewModel
 * broadcasts to SystemUI, and how Lang maps language indices to stored codes and app locales.
 * cfg() writes the given pairs, calls Cfg.invalidate() and only then Cfg.get, so each call reads
 * every key written so far in the test, not just its own. Broadcasts are read back from
 * Robolectric's record of sent intents, the newest last.
 */
package io.github.evrito.hyperhand

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules beneath the settings page: Cfg's presets and bounds, the view model's broadcasts, Lang. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun cfg(vararg kv: Pair<String, String>): Cfg {
        kv.forEach { (k, v) -> Settings.Global.putString(app.contentResolver, k, v) }
        // Without it, Cfg.get could return the Cfg built before these keys were written.
        Cfg.invalidate()
        return Cfg.get(app)
    }

    @Test
    fun cfgTakesTheModePresetForUnsetKeysAndClampsStoredOnes() {
        // Every stored value is out of range or unreadable: mode 7, bias 3, anim scale NaN, a blur
        // flag of 0.9, and a 5 ms velocity window.
        val c = cfg(
            "oh_tuner_recognition_mode" to "7", "oh_tuner_zone_bias" to "3", "oh_tuner_anim_scale" to "NaN",
            "oh_tuner_blur_bg" to "0.9", "oh_tuner_velocity_window_ms" to "5",
        )
        // Mode 7 ends as the stable mode, whose preset then fills the unset keys: 18 dp travel and
        // 0.60 confidence.
        assertEquals(Cfg.MODE_STABLE, c.mode)
        assertEquals(18f, c.minDyDp)
        assertEquals(0.60f, c.minConfidence)
        // Clamping: bias 3 is cut to 0.5, NaN falls back to the default scale, 0.9 is not a true
        // flag, and 5 ms is raised to 20.
        assertEquals(0.5f, c.zoneBias)
        assertEquals(Cfg.DEF_ANIM_SCALE, c.animScale)
        assertFalse(c.blurBg)
        assertEquals(20, c.velWindowMs)
        // A value stored under its own key wins over the preset.
        assertEquals(30f, cfg("oh_tuner_min_dy_dp" to "30").minDyDp)
        // Modes other than sensitive and stable get the natural preset.
        assertEquals(Cfg.preset(Cfg.MODE_NATURAL).velLowDp, Cfg.preset(-1).velLowDp)
    }

    @Test
    fun resetThenCommitSendsTheDefaultsAndAnimCommitOnlyTheAnimKeys() {
        // Non-default values first, so the broadcast shows that reset replaced each of them:
        // enabled 0 to 1, mode 1 to 0, bias -0.2 to 0.00.
        cfg("oh_tuner_recognition_mode" to "1", "oh_tuner_enabled" to "0", "oh_tuner_zone_bias" to "-0.2")
        val vm = SettingsViewModel(app)
        vm.resetDefaults()
        vm.commit()
        // last() is the intent commit() just sent, addressed to the SystemUI package with the SET
        // action.
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("io.github.evrito.hyperhand.action.SET", sent.action)
        assertEquals("com.android.systemui", sent.`package`)
        assertEquals("1", sent.getStringExtra("oh_tuner_enabled"))
        assertEquals("0", sent.getStringExtra("oh_tuner_recognition_mode"))
        // Values travel as strings with fixed decimals per key: whole numbers for dp and ms, two
        // places for confidence and bias, three for the zone ratio.
        assertEquals("28", sent.getStringExtra("oh_tuner_slow_dy_dp"))
        assertEquals("0.50", sent.getStringExtra("oh_tuner_min_confidence"))
        assertEquals("0.00", sent.getStringExtra("oh_tuner_zone_bias"))
        assertEquals("0.150", sent.getStringExtra("oh_tuner_zone_ratio"))
        assertEquals("60", sent.getStringExtra("oh_tuner_velocity_window_ms"))

        // One animation key and one other key change together, so the next broadcast shows which
        // ones commitAnimNow sends.
        vm.editSilently { it.copy(animScale = 1.5f, enabled = false) }
        vm.commitAnimNow()
        val anim = shadowOf(app).broadcastIntents.last()
        assertEquals("1.50", anim.getStringExtra("oh_tuner_anim_scale"))
        assertFalse(anim.hasExtra("oh_tuner_enabled"))
    }

    @Test
    fun langSelectStoresTheCodeAndSetsTheAppLocales() {
        val locales = app.getSystemService(LocaleManager::class.java)!!
        val prefs = app.getSharedPreferences("hyperhand_ui", Context.MODE_PRIVATE)
        // select takes index 7 for English, yet currentIndex reports 3 once "en" is stored.
        Lang.select(app, 7)
        assertEquals("en", prefs.getString("language_v2", null))
        assertEquals(3, Lang.currentIndex(app))
        assertEquals(LocaleList.forLanguageTags("en"), locales.applicationLocales)
        // Index 0 leaves the app with an empty locale list.
        Lang.select(app, 0)
        assertTrue(locales.applicationLocales.isEmpty)
        // A code written straight to the prefs, bypassing select, reads back as index 0.
        prefs.edit().putString("language_v2", "fr").commit()
        assertEquals(0, Lang.currentIndex(app))
    }
}
