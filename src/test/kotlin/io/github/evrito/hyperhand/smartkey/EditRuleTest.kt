/*
 * Drives the rule editor SkEditRuleActivity under Robolectric with Compose test actions, then
 * checks what RuleRepository holds after Save. Each test opens a fresh editor with open() and taps
 * rows and dialog choices by their resource strings. answer() replies to the activities the editor
 * starts for a result. Most tests end with saveAndRead(), which waits for the editor to finish and
 * then reads the one stored rule. settle() pairs the Compose idle wait with a main-looper idle, so
 * dialog changes and posted work land before the next step.
 */
package io.github.evrito.hyperhand.smartkey

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.ActionType
import io.github.evrito.hyperhand.smartkey.data.Condition
import io.github.evrito.hyperhand.smartkey.data.ConditionType
import io.github.evrito.hyperhand.smartkey.data.KeyMapping
import io.github.evrito.hyperhand.smartkey.data.KeyType
import io.github.evrito.hyperhand.smartkey.data.Logic
import io.github.evrito.hyperhand.smartkey.data.PressType
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height, so the longer dialogs fit
class EditRuleTest {
    /**
     * An empty compose rule launches nothing itself; it attaches to whatever activity Robolectric
     * builds in each test.
     */
    @get:org.junit.Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads through the same application context the editor saves with, so saveAndRead sees what
     * Save wrote.
     */
    private val repo = RuleRepository(app)

    /**
     * Granted before every test, so the repository's saves run with the secure-settings permission
     * held.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")

    /**
     * Formats with arguments, so composed labels, such as sk_088 filled with a key and a press
     * name, match the UI text exactly.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * setup() runs create, start and resume, so the Compose content exists before the first tap.
     */
    private fun open(): ActivityController<SkEditRuleActivity> = Robolectric.buildActivity(SkEditRuleActivity::class.java).setup()

    /** A row of the editor (scrolled into view first) or a choice in an open dialog. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Unlike tap, no performScrollTo is done, so the node must already be on screen.
     */
    private fun pick(text: String) = compose.onNodeWithText(text).performClick()

    /** Save writes on a worker thread and finishes through the main looper. */
    private fun saveAndRead(editor: Activity): io.github.evrito.hyperhand.smartkey.data.Rule {
        settle() // the Save button comes back on the frame after the last dialog closes
        pick(s(R.string.sk_138))
        // Polls for up to 5 seconds of wall time, sleeping 10 ms and draining the main looper each
        // round, because the finish goes through the main looper and only runs when it is idled.
        val end = System.currentTimeMillis() + 5_000
        while (!editor.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Stops here if Save never finished, instead of reading a repository that may not hold the
        // save yet.
        assertTrue(editor.isFinishing)
        // single() also fails the test unless exactly one rule was stored.
        return repo.loadRules().single()
    }

    private fun settle() {
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Settles before the press so it sees the latest composition, and after it so any dialog it
     * opens is drawn before the next pick.
     */
    private fun back(editor: SkEditRuleActivity) {
        settle()
        editor.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Delivers [data] as the result of the activity [editor] started last for a result. */
    private fun answer(editor: Activity, data: Intent): Intent {
        // Takes the newest pending start-for-result from the shadow; if nothing was started since
        // the last call, this fails.
        val started = shadowOf(editor).nextStartedActivityForResult.intent
        // Returns the result against the same intent, so it reaches the editor's handler for that
        // request.
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, data)
        return started
    }

    /**
     * Uses the same "condition_json" extra that PickersTest reads from the condition picker, so
     * the editor parses it as a real picker answer.
     */
    private fun conditionResult(c: Condition) = Intent().putExtra("condition_json", c.toJson().toString())

    @Test
    fun triggersAndActionsAreAddedChangedAndDeleted() {
        val editor = open().get()
        tap(s(R.string.sk_059))
        pick(s(R.string.sk_key_down)); pick(s(R.string.sk_press_long)); pick(s(R.string.sk_141))
        // The trigger row's text is sk_088 filled with the chosen key and press; tapping it
        // reopens that trigger, and the press is changed to double.
        tap(s(R.string.sk_088, s(R.string.sk_key_down), s(R.string.sk_press_long)))
        pick(s(R.string.sk_press_double)); pick(s(R.string.sk_close))
        // a new action reuses the last trigger
        tap(s(R.string.sk_063)); pick(s(R.string.sk_action_next))
        tap(s(R.string.sk_action_next)); pick(s(R.string.sk_action_play)); pick(s(R.string.sk_close))
        tap(s(R.string.sk_063)); pick(s(R.string.sk_action_pause))
        // Two rows now show the double-press trigger text, so onAllNodesWithText with onFirst is
        // used; onNodeWithText would fail on two matches.
        compose.onAllNodesWithText(s(R.string.sk_088, s(R.string.sk_key_down), s(R.string.sk_press_double))).onFirst().performScrollTo().performClick()
        pick(s(R.string.sk_051))
        tap(s(R.string.sk_action_pause)); pick(s(R.string.sk_100))
        tap(s(R.string.sk_094))

        // Only the double-press volume-down mapping to PLAY is left. The name is sk_137 because
        // nothing was typed, and enabled ends false.
        val rule = saveAndRead(editor)
        assertEquals(listOf(KeyMapping(KeyType.VOLUME_DOWN, PressType.DOUBLE, ActionType.PLAY)), rule.mappings)
        assertEquals(s(R.string.sk_137), rule.name)
        assertFalse(rule.enabled)
    }

    @Test
    fun conditionsComeFromThePickersAndCombineByTheChosenLogic() {
        val editor = open().get()
        tap(s(R.string.sk_090))
        // The first answer also checks that the editor started SkConditionPickerActivity.
        val picker = answer(editor, conditionResult(Condition(ConditionType.SCREEN_ON)))
        assertEquals(SkConditionPickerActivity::class.java.name, picker.component!!.className)
        tap(s(R.string.sk_090))
        answer(editor, conditionResult(Condition(ConditionType.APP_PLAYING, listOf("com.a"))))

        // Tapping the app condition and then sk_140 starts the app picker. The assertions below
        // show that it gets the type name, the current packages and pin_selected set to true.
        tap(s(R.string.sk_cond_app_playing)); pick(s(R.string.sk_140))
        val apps = answer(editor, Intent().putStringArrayListExtra("packages", arrayListOf("com.b")))
        assertEquals("app_playing", apps.getStringExtra("condition_type"))
        assertEquals(listOf("com.a"), apps.getStringArrayListExtra("selected_packages"))
        assertTrue(apps.getBooleanExtra("pin_selected", false))

        tap(s(R.string.sk_cond_screen_on)); pick(s(R.string.sk_051))
        // The logic row shows the short name of the current logic, AND at first, and is switched
        // to OR.
        tap(s(R.string.sk_089, s(R.string.sk_logic_short_and))); pick(s(R.string.sk_logic_short_or))

        val rule = saveAndRead(editor)
        // SCREEN_ON was removed through sk_051. APP_PLAYING holds only com.b: the picker's list
        // replaces com.a rather than adding to it.
        assertEquals(listOf(Condition(ConditionType.APP_PLAYING, listOf("com.b"))), rule.conditions)
        assertEquals(Logic.OR, rule.logic)
    }

    @Test
    fun backAsksBeforeDroppingUnsavedEdits() {
        // An editor with no edits finishes on the first back press, with no prompt.
        val untouched = open()
        untouched.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(untouched.get().isFinishing)
        untouched.destroy()

        val editor = open().get()
        // Typing into the first text field makes the draft differ from its start, so back now asks
        // first.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Night")
        back(editor)
        // Choosing sk_061 keeps the editor open. The second back with sk_discard_confirm closes
        // it, and nothing is stored.
        pick(s(R.string.sk_061))
        assertFalse(editor.isFinishing)
        back(editor)
        pick(s(R.string.sk_discard_confirm))
        assertTrue(editor.isFinishing)
        assertTrue(repo.loadRules().isEmpty())
    }

    @Test
    fun theDraftAndThePendingAppPickSurviveRecreation() {
        val controller = open()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Kept")
        tap(s(R.string.sk_090))
        answer(controller.get(), conditionResult(Condition(ConditionType.APP_RUNNING, listOf("com.a"))))
        tap(s(R.string.sk_cond_app_running)); pick(s(R.string.sk_140))
        // Kept from the old instance; its requestCode is what the recreated editor must accept.
        val request = shadowOf(controller.get()).nextStartedActivityForResult

        // recreate() destroys and rebuilds the activity, so the typed name and the app pick in
        // progress must come through saved state.
        val again = controller.recreate().get()
        // The result is delivered straight to the new instance with the old request code.
        shadowOf(again).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().putStringArrayListExtra("packages", arrayListOf("com.b")))
        val rule = saveAndRead(again)
        assertEquals("Kept", rule.name)
        assertEquals(listOf(Condition(ConditionType.APP_RUNNING, listOf("com.b"))), rule.conditions)
    }
}
