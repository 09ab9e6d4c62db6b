/*
 * Drives the home list SmartKeyActivity. Each test seeds RuleRepository through launch(), builds
 * the activity, acts through Compose, then checks storage, Settings.Global or the intents the
 * screen starts. switchOf finds the toggle under a row whose text contains a given title.
 * eventually() retries an assertion for changes that land after the click returns.
 */
package io.github.evrito.hyperhand.smartkey

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.ActionType
import io.github.evrito.hyperhand.smartkey.data.KeyMapping
import io.github.evrito.hyperhand.smartkey.data.KeyType
import io.github.evrito.hyperhand.smartkey.data.PressType
import io.github.evrito.hyperhand.smartkey.data.Rule
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:org.junit.Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = RuleRepository(app)
    /**
     * One volume-up short press mapped to NEXT; when two enabled rules both hold it, they
     * conflict.
     */
    private val upShort = KeyMapping(KeyType.VOLUME_UP, PressType.SHORT, ActionType.NEXT)

    @Before
    fun grant() = shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Saves before building, so the screen's first load already sees these rules; with no
     * arguments the list is empty.
     */
    private fun launch(vararg rules: Rule): SmartKeyActivity {
        repo.saveRules(rules.toList())
        return Robolectric.buildActivity(SmartKeyActivity::class.java).setup().get()
    }

    /**
     * The title may be only part of the row's text; if more than one toggle matches, the node
     * lookup fails.
     */
    private fun switchOf(title: String) = compose.onNode(isToggleable() and hasParent(hasText(title, substring = true)))

    /**
     * runCatching turns a failing assertion into false so waitUntil keeps polling; after 5 seconds
     * waitUntil throws.
     */
    private fun eventually(check: () -> Unit) = compose.waitUntil(5_000) { runCatching(check).isSuccess }

    @Test
    fun switchesWriteThroughAndTheConflictCardFollowsTheRules() {
        // Alpha and Beta both map upShort and are enabled, so the conflict card sk_073 is shown.
        launch(Rule("a", "Alpha", mappings = listOf(upShort)), Rule("b", "Beta", mappings = listOf(upShort)))
        compose.onNodeWithText(s(R.string.sk_073)).assertExists()

        switchOf(s(R.string.sk_069)).performClick()
        eventually { switchOf(s(R.string.sk_069)).assertIsOn() }
        // The master switch writes "1" under K_MASTER in Settings.Global.
        assertEquals("1", Settings.Global.getString(app.contentResolver, RuleRepository.K_MASTER))

        switchOf("Beta").performScrollTo().performClick()
        eventually { switchOf("Beta").assertIsOff() }
        // With Beta off, only Alpha still maps that key and press, so the card goes away.
        assertFalse(repo.loadRules().first { it.id == "b" }.enabled)
        compose.onNodeWithText(s(R.string.sk_073)).assertDoesNotExist()
    }

    @Test
    fun longPressDuplicatesAndDeletesOnlyAfterConfirming() {
        launch(Rule("a", "Alpha", priority = 3))
        compose.onNodeWithText("Alpha", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText(s(R.string.sk_080)).performClick()
        // The copy is named after its source plus sk_copy_suffix, the same rule RuleRepositoryTest
        // checks.
        val copyName = "Alpha" + s(R.string.sk_copy_suffix)
        eventually { compose.onNodeWithText(copyName, substring = true).assertExists() }

        compose.onNodeWithText(copyName, substring = true).performScrollTo().performTouchInput { longClick() }
        // The first sk_051 tap only opens a confirmation, so two rules remain; the second tap
        // deletes the copy, leaving just "a".
        compose.onNodeWithText(s(R.string.sk_051)).performClick()
        assertEquals(2, repo.loadRules().size)
        compose.onNodeWithText(s(R.string.sk_051)).performClick()
        eventually { compose.onNodeWithText(copyName, substring = true).assertDoesNotExist() }
        assertEquals(listOf("a"), repo.loadRules().map { it.id })
    }

    @Test
    fun rowsOpenTheEditorAndFiveQuickTapsOnTheVersionOpenStatus() {
        val home = launch(Rule("a", "Alpha"))
        compose.onNodeWithText("Alpha", substring = true).performClick()
        // A row tap passes its rule id; the sk_072 button below opens the editor with no id.
        assertEquals("a", shadowOf(home).nextStartedActivity.getStringExtra(SkEditRuleActivity.EXTRA_RULE_ID))
        compose.onNodeWithText(s(R.string.sk_072)).performClick()
        shadowOf(home).nextStartedActivity.let {
            assertEquals(SkEditRuleActivity::class.java.name, it.component!!.className)
            assertFalse(it.hasExtra(SkEditRuleActivity.EXTRA_RULE_ID))
        }

        val version = compose.onNodeWithText(s(R.string.sk_081, "3.0.0")).performScrollTo()
        // Four taps, then a 900 ms clock jump, then four more start nothing, so the jump resets
        // the count. The fifth tap of the second run opens SkStatusActivity.
        repeat(4) { version.performClick() }
        ShadowSystemClock.advanceBy(Duration.ofMillis(900))
        repeat(4) { version.performClick() }
        assertNull(shadowOf(home).nextStartedActivity)
        version.performClick()
        assertEquals(SkStatusActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun theBackArrowShowsItsIconAndClosesTheScreen() {
        val home = launch()
        compose.onNodeWithContentDescription(s(R.string.sk_back)).performClick()
        // The arrow is found by its content description sk_back, which proves the icon has one.
        assertTrue(home.isFinishing)
    }

    @Test
    fun anEmptyListOffersTheFirstRule() {
        val home = launch()
        // With no rules, the sk_079 entry opens the editor.
        compose.onNodeWithText(s(R.string.sk_079)).performScrollTo().performClick()
        assertEquals(SkEditRuleActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
