/*
 * Loads the module into a simulated host process with loadHyperHand, then calls
 * PhoneWindowManager.interceptKeyBeforeQueueing as the framework would. Before each test, hooks
 * are reset and one rule is written: volume-up short press maps to NEXT while PLAYER is playing.
 * In system_server, HOME returns 1 and the matching volume key returns 0. After the main looper
 * runs, the playing MediaApp receives "next", and the hook probe setting is written. In a process
 * with uid 10001, the volume key returns 1.
 */
package io.github.evrito.hyperhand.smartkey.hook

import android.media.session.PlaybackState
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import com.android.server.policy.PhoneWindowManager
import host.MediaApp
import host.TargetProcess
import io.github.evrito.hyperhand.idleMain
import io.github.evrito.hyperhand.loadHyperHand
import io.github.evrito.hyperhand.smartkey.data.ActionType
import io.github.evrito.hyperhand.smartkey.data.Condition
import io.github.evrito.hyperhand.smartkey.data.ConditionType
import io.github.evrito.hyperhand.smartkey.data.KeyMapping
import io.github.evrito.hyperhand.smartkey.data.KeyType
import io.github.evrito.hyperhand.smartkey.data.PressType
import io.github.evrito.hyperhand.smartkey.data.Rule
import io.github.evrito.hyperhand.systemServer
import io.github.evrito.hyperhand.writeRules
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The smart-key hook in system_server, from the host's start (loadHyperHand). */
@RunWith(RobolectricTestRunner::class)
class KeyHookTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun rules() {
        // Clears hooks left by earlier tests, so each loadHyperHand installs its own.
        XposedModule.resetHooks()
        writeRules(Rule("r1", conditions = listOf(Condition(ConditionType.APP_PLAYING, listOf(PLAYER))),
            mappings = listOf(KeyMapping(KeyType.VOLUME_UP, PressType.SHORT, ActionType.NEXT))))
    }

    /**
     * Builds a down event stamped with the current uptime and passes policy flags 0; the return
     * value is compared as the interception result.
     */
    private fun key(process: TargetProcess, code: Int): Any? {
        val t = SystemClock.uptimeMillis()
        return process.call(PhoneWindowManager(), "interceptKeyBeforeQueueing",
            KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0), 0)
    }

    @Test
    fun aVolumeKeyMatchingARuleIsConsumedAndSkipsTheTrack() {
        val player = MediaApp(app, PLAYER, PlaybackState.STATE_PLAYING)
        val server = loadHyperHand(systemServer())
        assertEquals(1, key(server, KeyEvent.KEYCODE_HOME))
        assertEquals(0, key(server, KeyEvent.KEYCODE_VOLUME_UP))
        // The track skip is seen only after the main looper is idled, so it is run before the
        // player's commands are read.
        idleMain(500)
        assertEquals(listOf("next"), player.commands)
        // Once installed, the hook leaves a value under hyperhand_sk_hook_probe.
        assertNotNull(Settings.Global.getString(app.contentResolver, "hyperhand_sk_hook_probe"))
    }

    @Test
    fun outsideUid1000TheKeyHookIsNotInstalled() {
        MediaApp(app, PLAYER, PlaybackState.STATE_PLAYING)  // so the rule would fire, were the hook there
        val ui = loadHyperHand(TargetProcess("system", "system", 10001))
        // The key returns 1 even though the rule's condition holds.
        assertEquals(1, key(ui, KeyEvent.KEYCODE_VOLUME_UP))
    }

    private companion object {
        /**
         * The package of the playing MediaApp, also named in the rule's condition, so both tests
         * share it.
         */
        const val PLAYER = "com.example.player"
    }
}
