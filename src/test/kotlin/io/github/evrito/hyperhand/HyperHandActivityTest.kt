/*
 * Robolectric tests that drive HyperHandActivity through its Compose tree on a 400x800 dp screen,
 * using English labels. They check the outcome wherever the app leaves it: Settings.Global keys,
 * SET broadcasts, shared preferences, the app locales, started activities and toasts. Each test
 * starts the activity through launch(), which stores the scenario so that close() in @After can
 * end it, and phone() runs before every test. The hook side is played by the test itself, which
 * writes Settings.Global keys directly, while su runs as stubs found in STUB_DIR.
 */
package io.github.evrito.hyperhand

import android.app.Application
import android.app.LocaleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import io.github.evrito.hyperhand.credits.CreditsActivity
import io.github.evrito.hyperhand.smartkey.SmartKeyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Each job of the app, run from HyperHandActivity with clicks on its screens (English texts). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HyperHandActivityTest {
    /**
     * The rule starts no activity because ActivityScenario does that; the rule is only used to
     * find nodes and to wait.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null when a test never calls launch(), as in the su timeout test, so close() skips it.
     */
    private var scenario: ActivityScenario<HyperHandActivity>? = null

    @Before
    fun phone() {
        Cfg.invalidate()
        // A phone is in touch mode; otherwise the first focusable row takes focus and its page
        // scrolls into view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    @After fun close() { scenario?.close() }

    /**
     * The page extra is added only when asked for. Without it the activity picks its own start
     * page, which the overview test expects to be Overview.
     */
    private fun launch(page: Int? = null): ActivityScenario<HyperHandActivity> = ActivityScenario.launch<HyperHandActivity>(
        Intent(app, HyperHandActivity::class.java).apply { if (page != null) putExtra("page", page) },
    ).also { scenario = it }

    private fun text(s: String) = rule.onNodeWithText(s)
    /**
     * Matching Role.Tab as well as the text separates a nav bar tab from a title with the same
     * text.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    /** A row of the page on screen, scrolled into view and then clear of the nav bar over the list's foot. */
    private fun row(label: String): SemanticsNodeInteraction {
        // Every pager page can expose a scrollable list. The list on screen is the last one whose
        // left edge sits at 0 with a positive width, because pages to the side have other left
        // edges.
        val lists = rule.onAllNodes(hasScrollToIndexAction())
        val list = lists[lists.fetchSemanticsNodes().indexOfLast { it.boundsInRoot.left == 0f && it.boundsInRoot.width > 0f }]
        list.performScrollToNode(hasText(label))
        // The row's bottom is compared with the list height, not the list's bottom. For an 800 px
        // list, a row ending below 640 px is dragged up by about 267 px over one second so the nav
        // bar no longer covers it.
        if (text(label).fetchSemanticsNode().boundsInRoot.bottom > list.fetchSemanticsNode().boundsInRoot.height * 0.8f) {
            list.performTouchInput { swipe(center, center - Offset(0f, height / 3f), 1_000) }
        }
        return text(label)
    }
    /**
     * Finds the newest SET broadcast and throws if none was sent. Reading it twice in a row
     * returns the same intent.
     */
    private fun lastSet() = shadowOf(app).broadcastIntents.last { it.action == "io.github.evrito.hyperhand.action.SET" }
    /**
     * Writes through Robolectric's content resolver, in place of the hook.
     */
    private fun global(key: String, value: String) = Settings.Global.putString(app.contentResolver, key, value)

    @Test
    fun startsOnThePageExtraAndMovesByTabAndSwipe() {
        // Page 2 shows Developer. Tapping the Settings tab moves away, and a left swipe on the
        // root goes one page on, back to it.
        launch(page = 2)
        text("Developer").assertIsDisplayed()
        tab("Settings").performClick()
        text("Enable module").assertIsDisplayed()
        rule.onRoot().performTouchInput { swipeLeft() }
        text("Developer").assertIsDisplayed()
    }

    @Test
    fun overviewFollowsTheAliveKeysAndTheSettingsPageAndOpensSettings() {
        // Set before launch, so the card reads On from the first frame. No alive key exists yet,
        // so the status reads not active.
        global("oh_tuner_enabled", "1")
        launch()
        text("Module not active").assertIsDisplayed()
        rule.onNode(hasText("One-handed gesture")).assert(hasText("On"))
        text("${Build.MANUFACTURER} ${Build.MODEL}").assertIsDisplayed()
        // The hook stamps its alive key and writes the settings back.
        global("oh_tuner_alive_sysui", "${System.currentTimeMillis()}")
        global("oh_tuner_slide_enabled", "1")
        text("Module active").assertIsDisplayed()
        rule.onNode(hasText("One-handed gesture")).performClick()
        // Switched off on the settings page, the card follows before the hook writes it back.
        text("Enable module").performClick()
        tab("Overview").performClick()
        rule.onNode(hasText("One-handed gesture")).assert(hasText("Off"))
    }

    @Test
    fun settingsEditsLeaveForTheHookWithTheListenersAction() {
        launch(page = 1)
        // The first tap sends "0" for blur. Restore defaults later sends "1".
        text("Blurred wallpaper background").performClick()
        assertEquals("0", lastSet().getStringExtra("oh_tuner_blur_bg"))
        text("Trigger mode").performClick()
        text("Sensitive").performClick()
        // One pick of Sensitive sends both the mode and the minimum swipe distance.
        assertEquals("1", lastSet().getStringExtra("oh_tuner_recognition_mode"))
        assertEquals("8", lastSet().getStringExtra("oh_tuner_min_dy_dp"))
        // The smart-key master switch is stored in Settings.Global and shows Key mapping, which
        // opens the smart-key screen.
        text("Enable smart key").performClick()
        // The Key mapping row appears only after the master switch is saved, so the test polls for
        // it for up to five seconds before asserting.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Key mapping").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("1", Settings.Global.getString(app.contentResolver, "hyperhand_sk_master"))
        text("Smart key on").assertIsDisplayed()
        text("Key mapping").performClick()
        // nextStartedActivity takes the intent off the queue, so each check sees the next start.
        assertEquals(SmartKeyActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // row() is used because these rows lie below the fold. Show advanced is what reveals
        // Minimum swipe distance.
        row("Show advanced").performClick()
        row("Minimum swipe distance").performClick()
        text("10 dp").performClick()
        text("OK").performClick()
        assertEquals("10", lastSet().getStringExtra("oh_tuner_min_dy_dp"))
        // Reset asks first, then sends the defaults.
        row("Restore defaults").performClick()
        text("OK").performClick()
        assertEquals("0", lastSet().getStringExtra("oh_tuner_recognition_mode"))
        assertEquals("1", lastSet().getStringExtra("oh_tuner_blur_bg"))
    }

    @Test
    fun languagePickSavesItAndThePagesFollow() {
        launch(page = 1)
        row("Language").performClick()
        text("简体中文").performClick()
        // The tag is stored in the hyperhand_ui preferences and also handed to LocaleManager as
        // the app locales.
        assertEquals("zh-Hans", app.getSharedPreferences("hyperhand_ui", 0).getString("language_v2", null))
        assertEquals(LocaleList.forLanguageTags("zh-Hans"), app.getSystemService(LocaleManager::class.java)!!.applicationLocales)
        // The platform then recreates the activity in that language.
        RuntimeEnvironment.setQualifiers("+zh-rCN")
        scenario!!.recreate()
        tab("设置").assertIsDisplayed()
        row("语言").performClick()
        text("繁體中文").performClick()
        assertEquals(LocaleList.forLanguageTags("zh-Hant"), app.getSystemService(LocaleManager::class.java)!!.applicationLocales)
        // Traditional Chinese needs the b+ qualifier form, which carries the script subtag.
        RuntimeEnvironment.setQualifiers("+b+zh+Hant")
        scenario!!.recreate()
        tab("設置").assertIsDisplayed()
    }

    @Test
    fun restartKillsTheChosenProcessesThroughSuAndFallsBackToReload() {
        // The directory is wiped and made again, so calls.log holds only the commands from this
        // test.
        val stubs = File(System.getenv("STUB_DIR")).apply { deleteRecursively(); mkdirs() }
        val calls = stubs.resolve("calls.log")
        launch(page = 1)
        fun restart() {
            row("Restart to apply").performClick()
            text("System (soft reboot)").performClick()
            text("Restart").performClick()
        }
        // The restart goes on on the main looper once su answers.
        fun toasted(text: String) = rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == text
        }
        restart()
        toasted("Restart done")
        val log = calls.readLines()
        // Passing log.toString() as the message prints the whole command log when the assertion
        // fails.
        assertTrue(log.toString(), "su -c id -u" in log && "killall com.android.systemui" in log)
        assertTrue(log.toString(), "killall com.miui.home" in log && "input keyevent 3" in log)

        // A refused su: the hook is asked to reload its settings instead.
        stubs.resolve("su.deny").writeText("killall\n")
        restart()
        toasted("Restart failed")
        assertEquals("reload", lastSet().getStringExtra("oh_tuner_action"))
    }

    @Test
    fun suGivesUpOnACommandThatOutlastsItsTimeout() {
        // The command sleeps for five seconds against a 500 ms timeout. Returning the timeout text
        // well under four seconds shows that su stopped waiting.
        val start = System.currentTimeMillis()
        assertEquals("执行超时", RootShell.su("sleep 5", 500))
        assertTrue(System.currentTimeMillis() - start < 4_000)
    }

    @Test
    fun theSettingsObserverGoesWithTheActivity() {
        val uri = Settings.Global.getUriFor("oh_tuner_enabled")
        // Counts the observers on the URI of the enabled key.
        fun observers() = shadowOf(app.contentResolver).getContentObservers(uri).size
        launch()
        val one = observers()
        scenario!!.recreate()
        // Recreating keeps the count, so the old activity's observer goes when the new one adds
        // its own.
        assertEquals(one, observers())
        scenario!!.close()
        // Closing drops exactly one, which means the activity held a single observer.
        assertEquals(one - 1, observers())
    }

    @Test
    fun aboutLinksOpenTheBrowserAndCreditsItsScreen() {
        // Picked before launch. The assertions below expect the English labels and the English
        // usage page.
        Lang.select(app, 3)
        launch(page = 2)
        row("How to use").performClick()
        // Links start an activity carrying a data Uri, and the test compares only that Uri.
        assertEquals(Uri.parse("https://git.example/dev/HyperHand/blob/main/docs/USAGE_EN.md"), shadowOf(app).nextStartedActivity.data)
        row("Repository").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://git.example/dev/HyperHand"), view.data)
        row("Credits").performClick()
        // Credits starts CreditsActivity by explicit component, not through a link.
        assertEquals(CreditsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
