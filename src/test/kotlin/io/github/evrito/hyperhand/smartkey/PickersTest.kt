/*
 * Tests the two picker screens. SkConditionPickerActivity returns the chosen condition as JSON
 * under "condition_json". It does so at once for a plain type; for an app type it first starts
 * SkAppPickerActivity and puts the "packages" it returns into the condition. SkAppPickerActivity
 * lists apps from AppCatalog under group headers and filters them by a search field. It shows apps
 * installed later after a downward swipe. It returns the ticked packages with RESULT_OK, or
 * RESULT_CANCELED on back.
 */
package io.github.evrito.hyperhand.smartkey

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.AppCatalog
import io.github.evrito.hyperhand.smartkey.data.Condition
import io.github.evrito.hyperhand.smartkey.data.ConditionType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PickersTest {
    @get:org.junit.Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun s(id: Int) = app.getString(id)
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The scrollable list on screen; onNode fails if there are none or several.
     */
    private val list get() = compose.onNode(hasScrollAction())
    private fun settle() {
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks the result code first, then decodes; the !! make a missing extra or an unparsed
     * condition fail the test.
     */
    private fun conditionOf(activity: Activity): Condition {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return Condition.fromJson(JSONObject(shadowOf(activity).resultIntent.getStringExtra("condition_json")!!))!!
    }

    /**
     * Registers a package with the shadow package manager; nonLocalizedLabel is the name the
     * picker shows.
     */
    private fun install(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        },
    )

    @Test
    fun aPlainConditionReturnsAtOnceAndAnAppConditionGoesThroughTheAppPicker() {
        val plain = Robolectric.buildActivity(SkConditionPickerActivity::class.java).setup()
        // A screen-on pick sets the result and finishes with no second screen.
        tap(s(R.string.sk_cond_screen_on))
        assertEquals(Condition(ConditionType.SCREEN_ON), conditionOf(plain.get()))
        assertTrue(plain.get().isFinishing)
        plain.destroy()

        val withApps = Robolectric.buildActivity(SkConditionPickerActivity::class.java).setup().get()
        tap(s(R.string.sk_cond_app_playing))
        // An app type starts the app picker for a result and passes the type name under
        // EXTRA_CONDITION_TYPE.
        val started = shadowOf(withApps).nextStartedActivityForResult.intent
        assertEquals(SkAppPickerActivity::class.java.name, started.component!!.className)
        assertEquals("app_playing", started.getStringExtra(SkAppPickerActivity.EXTRA_CONDITION_TYPE))
        shadowOf(withApps).receiveResult(started, Activity.RESULT_OK, Intent().putStringArrayListExtra("packages", arrayListOf("com.a")))
        // The package list the app picker returns becomes the condition's packages.
        assertEquals(Condition(ConditionType.APP_PLAYING, listOf("com.a")), conditionOf(withApps))
    }

    @Test
    fun theAppPickerGroupsSearchesRefreshesAndReturnsTheTickedApps() {
        install("com.tool.beta", "Beta Tool")
        install("com.spotify.music", "Gamma Player") // a known player: recommended
        install("com.app.alpha", "Alpha App")
        // Refreshes after the three installs, so the catalog holds them before the picker opens.
        AppCatalog.refresh(app)
        // com.tool.beta arrives ticked, with EXTRA_PIN_SELECTED set.
        val intent = Intent(app, SkAppPickerActivity::class.java)
            .putStringArrayListExtra(SkAppPickerActivity.EXTRA_SELECTED, arrayListOf("com.tool.beta"))
            .putExtra(SkAppPickerActivity.EXTRA_PIN_SELECTED, true)
        val picker = Robolectric.buildActivity(SkAppPickerActivity::class.java, intent).setup().get()
        settle()
        // performScrollToNode fails when the text is absent, so these lines assert that headers
        // sk_121 and sk_123 and the Gamma Player row exist.
        list.performScrollToNode(hasText(s(R.string.sk_121)))
        list.performScrollToNode(hasText("Gamma Player"))
        compose.onAllNodesWithText(s(R.string.sk_122)).assertCountEquals(2) // the header and the badge
        list.performScrollToNode(hasText(s(R.string.sk_123)))

        val search = compose.onAllNodes(hasSetTextAction()).onFirst()
        // The query "alpha" keeps Alpha App and hides Beta Tool. Alpha App is ticked while
        // filtered and stays ticked after the query is cleared.
        search.performTextInput("alpha")
        compose.onNodeWithText("Beta Tool").assertDoesNotExist()
        compose.onNodeWithText("Alpha App").performClick()
        search.performTextClearance()

        // Delta App is installed after the picker opened and without AppCatalog.refresh, so it
        // appears only after the swipe at the list's top. The loop polls for up to 5 seconds.
        install("com.app.delta", "Delta App")
        list.performScrollToIndex(0).performTouchInput { swipeDown(startY = top, endY = bottom) }
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end && runCatching { list.performScrollToNode(hasText("Delta App")) }.isFailure) {
            Thread.sleep(10)
            settle()
        }
        list.performScrollToNode(hasText("Delta App"))

        compose.onNodeWithText(s(R.string.sk_141)).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result holds the pre-ticked beta and the ticked alpha, and neither Gamma nor Delta.
        assertEquals(setOf("com.tool.beta", "com.app.alpha"), shadowOf(picker).resultIntent.getStringArrayListExtra("packages")!!.toSet())

        // Opened with the same intent; back gives RESULT_CANCELED and finishes.
        val cancelled = Robolectric.buildActivity(SkAppPickerActivity::class.java, intent).setup().get()
        cancelled.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertTrue(cancelled.isFinishing)
    }
}
