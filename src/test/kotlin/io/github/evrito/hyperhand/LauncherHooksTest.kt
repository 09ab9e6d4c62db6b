/*
 * Tests HyperHand's launcher hooks by loading the module into a launcher TargetProcess and
 * invoking host methods through home.call, so the module's hooks run around each host method.
 * start() first drops hooks registered by earlier tests, then advances the main looper 900 ms so
 * that delayed work has run before any call. Settings.Global is the channel both ways: tests write
 * the hot-space key before start() and read the heartbeat key after it. Time moves only through
 * idleMain, so the two-second shade rule is checked by advancing the looper clock between
 * otherwise identical calls.
 */
package io.github.evrito.hyperhand

import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.miui.home.launcher.Application
import com.miui.home.launcher.DragController
import com.miui.home.launcher.LauncherState
import com.miui.home.launcher.ShortcutMenuLayer
import com.miui.home.launcher.SuperDraglayer
import com.miui.home.launcher.uioverrides.StatusBarSwipeController
import com.miui.home.recents.NavStubView
import com.miui.home.recents.SystemUiProxyWrapper
import host.TargetProcess
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** HyperHand's jobs in the launcher, each from the host's start (loadHyperHand) in a fresh process. */
@RunWith(RobolectricTestRunner::class)
class LauncherHooksTest {
    /**
     * One resolver serves the keys written before start() and the heartbeat read back after it.
     */
    private val cr = RuntimeEnvironment.getApplication().contentResolver

    private fun start(): TargetProcess {
        // Without this, hooks from a previous test's load would still run on the same host
        // methods, besides the ones this load adds.
        XposedModule.resetHooks()
        return loadHyperHand(launcher()).also { idleMain(900) }  // slide hooks at 300 ms, heartbeat at 900
    }

    @Test
    fun hotSpaceInPxAndTheZoneIsKeptFromTheShadeForTwoSeconds() {
        // Stored before start(), and given in dp: the hook returns it in pixels, e.g. 24 dp at
        // density 2.0 is 48 px, at 1.5 it is 36 px.
        Settings.Global.putString(cr, "oh_tuner_launcher_hot_dp", "24")
        val home = start()
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        assertEquals(Math.round(24 * density), home.call(NavStubView(), "getHotSpaceHeight"))
        val swipe = StatusBarSwipeController()
        val proxy = SystemUiProxyWrapper()
        // A down at half the height is outside the bottom zone, so the status-bar swipe may still
        // intercept it; at 95% it is inside the zone and refused.
        assertEquals(true, home.call(swipe, "canInterceptTouch", touch(MotionEvent.ACTION_DOWN, 0.5f)))
        assertEquals(false, home.call(swipe, "canInterceptTouch", touch(MotionEvent.ACTION_DOWN, 0.95f)))
        // A move right after the zone down is withheld from the status bar (false).
        assertEquals(false, home.call(proxy, "onStatusBarMotionEvent", touch(MotionEvent.ACTION_MOVE, 0.9f)))
        // 2.1 s more passes the two-second hold, so the same move is forwarded again.
        idleMain(2100)
        assertEquals(true, home.call(proxy, "onStatusBarMotionEvent", touch(MotionEvent.ACTION_MOVE, 0.9f)))
    }

    @Test
    fun pressAndSlideToAMenuItemClicksItAndClosesTheMenu() {
        val home = start()
        val ctx = home.enter()
        var clicked = false
        val item = View(ctx).apply { setOnClickListener { clicked = true } }
        // The container is 320×470 and the item sits at x 100–300, y 100–160, so the later touch
        // at (200, 140) lands on it.
        val items = FrameLayout(ctx).apply { addView(item); layout(0, 0, 320, 470) }
        item.layout(100, 100, 300, 160)
        val root = SuperDraglayer(ctx)
        val drag = DragController(200, 400)
        // The press reaches the drag layer before the menu shows, as a long press would, at the
        // same point (200, 400) the DragController starts from.
        home.call(root, "dispatchTouchEvent", MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 400f, 0))
        home.call(ShortcutMenuLayer(items), "showShortcutMenu")
        // 50 ms later the finger has slid up to (200, 140), over the item.
        val move = MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200f, 140f, 0)
        home.call(drag, "handleMoveEvent", 200, 140, move)
        assertEquals(400, drag.lastMoveY)  // the dragged icon stays pinned at its origin
        // The lift over the item is what clicks it; idleMain(0) then runs anything the lift posted
        // before the checks.
        home.call(root, "dispatchTouchEvent", MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 200f, 140f, 0))
        idleMain(0)
        assertTrue(clicked)
        // Closing the menu leaves the launcher in its NORMAL state.
        assertSame(LauncherState.NORMAL, Application.getLauncher().stateManager.state)
    }

    @Test
    fun theLauncherWritesItsHeartbeat() {
        start()
        // Only the key's presence is checked, not what it holds.
        assertNotNull(Settings.Global.getString(cr, "oh_tuner_alive_launcher"))
    }
}
