/*
 * Drives the rule editor through its Compose screen as a user would to save a rule named Skip,
 * then checks that the rule comes back unchanged from SkConfig.get and that an SkEngine given a
 * volume-up down fires its action. These three steps share the app's stored settings and must run
 * in that order.
 */
package io.github.evrito.hyperhand.smartkey.hook

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.SkEditRuleActivity
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height: the priority dialog lists 0 to 10
class SavedRuleReachesTheHookTest {
    /**
     * No activity is launched by this rule; it finds the Compose content of the editor that
     * Robolectric starts in the test.
     */
    @get:org.junit.Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Scrolls before clicking because editor rows can lie below the fold; dialog items are clicked
     * in place through pick.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun pick(text: String) = compose.onNodeWithText(text).performClick()

    /** Lets the next test's SkConfig.get read afresh. */
    @After
    fun forgetTheThrottle() = SkConfig.invalidate()

    @Test
    fun aRuleSavedInTheEditorComesOutOfSkConfigAndDrivesTheEngine() {
        // SkConfig reads rules from Settings.Global, and writing there needs this permission, so
        // without it the saved rule could not reach the snapshot read below.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")
        // Turns the master switch on, which snapshot.master must show.
        RuleRepository(app).setMasterEnabled(true)
        val editor = Robolectric.buildActivity(SkEditRuleActivity::class.java).setup().get()
        // The first editable field takes the rule's name, the "Skip" asserted below.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Skip")
        tap(s(R.string.sk_059)); pick(s(R.string.sk_141))
        // Switches the mapping's action from its pass-through label to next, the action asserted
        // below, then closes the dialog.
        tap(s(R.string.sk_action_pass)); pick(s(R.string.sk_action_next)); pick(s(R.string.sk_close))
        // Picks priority 7 from the dialog's 0 to 10 list; the test's screen height is what lets 7
        // be shown.
        tap(s(R.string.sk_097)); pick("7"); pick(s(R.string.sk_102))
        // the Save button comes back on the frame after the last dialog closes
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        // Taps Save, the button named in the comment above.
        pick(s(R.string.sk_138))
        // Saving may finish off the main thread, so this polls in real time for up to 5 s until
        // the editor finishes; if it never does, the single() below fails.
        val end = System.currentTimeMillis() + 5_000
        while (!editor.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // single() fails if the save stored no rule or more than one.
        val saved = RuleRepository(app).loadRules().single()
        SkConfig.invalidate() // the read throttle may hold another test's snapshot
        val snapshot = SkConfig.get(app)
        assertTrue(snapshot.master)
        val rule = snapshot.rules.single()
        // Comparing whole lists reports every mismatched field in one failure; andLogic stays true
        // because the test never changes it.
        assertEquals(listOf(saved.id, "Skip", 7, true, true), listOf(rule.id, rule.name, rule.priority, rule.enabled, rule.andLogic))
        val m = rule.mappings.single()
        assertEquals(listOf("volume_up", "short", "next"), listOf(m.key, m.press, m.action))

        val fired = mutableListOf<String>()
        // Delayed tasks are dropped, so only an action that fires at once on the down can reach
        // the fired list.
        val engine = SkEngine(object : SkEngine.Clock {
            override fun uptime() = SystemClock.uptimeMillis()
            override fun postDelayed(r: Runnable, ms: Long) {}
            override fun remove(r: Runnable) {}
        }, object : SkEngine.ActionSink {
            override fun fire(action: String, packages: List<String>?) { fired += action }
            override fun adjustVolume(keyCode: Int) {}
        })
        val now = SystemClock.uptimeMillis()
        // No test snapshot is set here, so the "next" fired depends on the engine reading the
        // saved rule through this context.
        assertTrue(engine.onKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0), app).consume)
        assertEquals(listOf("next"), fired)
    }
}
