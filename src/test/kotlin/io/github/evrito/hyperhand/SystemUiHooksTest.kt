/*
 * Tests HyperHand's SystemUI hooks: each test loads the module into a SystemUI TargetProcess
 * through start(), drives host classes with sysUi.call so the hooks run around them, then inspects
 * host fields, Settings keys, logs or Robolectric's records. start() stores the one-handed enabled
 * flag before loading, since the swipe's fallback reads it, and idles 900 ms so the SET receiver
 * and the heartbeat are in place. Objects built with sysUi.create are ones the module can capture;
 * without a controller the swipe falls back to writing one_handed_mode_activated. Broadcast tests
 * call idleMain(0) so the intent is delivered before settings are read.
 */
package io.github.evrito.hyperhand

import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import com.android.systemui.recents.LauncherProxyService
import com.android.systemui.shade.NotificationPanelViewController
import com.android.wm.shell.onehanded.BackgroundWindowManager
import com.android.wm.shell.onehanded.OneHandedAnimationController
import com.android.wm.shell.onehanded.OneHandedController
import com.android.wm.shell.onehanded.OneHandedDisplayAreaOrganizer
import com.android.wm.shell.onehanded.OneHandedTouchHandler
import com.miui.systemui.controlcenter.ControlCenterImpl
import com.miui.systemui.controlcenter.container.ControlCenterEventHandlerImpl
import host.ShadowWallpaperManager
import host.TargetProcess
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/** HyperHand's jobs in SystemUI, each from the host's start (loadHyperHand) in a fresh process. */
@RunWith(RobolectricTestRunner::class)
class SystemUiHooksTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cr = app.contentResolver

    private fun start(oneHandedEnabled: Int = 1): TargetProcess {
        // Drops hooks from earlier tests so only this load's hooks run.
        XposedModule.resetHooks()
        // Tests may change it after loading, as the activation-flag test does.
        Settings.Secure.putInt(cr, "one_handed_mode_enabled", oneHandedEnabled)
        return loadHyperHand(systemUi()).also { idleMain(900) }  // receiver at 600 ms, heartbeat at 900
    }

    @Test
    fun swipeDownFromTheZoneStartsOneHandedOnTheCapturedController() {
        val sysUi = start()
        // Built through the process so the module can capture it; started counts its
        // startOneHanded calls.
        val controller = sysUi.create(OneHandedController::class.java)
        swipeDown(sysUi, OneHandedTouchHandler())
        assertEquals(1, controller.asOneHanded().started)
    }

    @Test
    fun withoutAControllerTheSwipeWritesTheActivationFlagOnlyWhenOneHandedIsEnabled() {
        val sysUi = start(oneHandedEnabled = 0)
        swipeDown(sysUi, OneHandedTouchHandler())
        // Read with a default of 0, so an absent key counts as not activated.
        assertEquals(0, Settings.Secure.getInt(cr, "one_handed_mode_activated", 0))
        Settings.Secure.putInt(cr, "one_handed_mode_enabled", 1)
        // The enabled flag changed after loading and this swipe sees it, so it is read at swipe
        // time.
        swipeDown(sysUi, OneHandedTouchHandler())
        assertEquals(1, Settings.Secure.getInt(cr, "one_handed_mode_activated", 0))
    }

    @Test
    fun aZoneGestureSwallowsTheLauncherShadeForwardAndBlocksExpand() {
        val sysUi = start()
        // onTransact with code 10 is the call this test treats as the launcher's shade forward.
        val proxy = LauncherProxyService().mSysUiProxy
        val panel = NotificationPanelViewController()
        // Before any zone touch the forward goes through (false).
        assertEquals(false, sysUi.call(proxy, "onTransact", 10, null, null, 0))
        // A down at 88% of the height falls in the bottom zone (0.88 > 1 − 0.150 with the default
        // ratio), starting a zone gesture.
        sysUi.call(OneHandedTouchHandler(), "onInputEvent", touch(MotionEvent.ACTION_DOWN, 0.88f))
        assertEquals(true, sysUi.call(proxy, "onTransact", 10, null, null, 0))
        sysUi.call(panel, "expand", true)
        // expanded stays 0: the expand is blocked while the zone gesture is live.
        assertEquals(0, panel.expanded)
    }

    @Test
    fun anExpandWhileOneHandedLeavesOneHandedMode() {
        val sysUi = start()
        val controller = sysUi.create(OneHandedController::class.java)
        // Marks one-handed as active, the state an expand must leave.
        Settings.Secure.putInt(cr, "one_handed_mode_activated", 1)
        sysUi.call(NotificationPanelViewController(), "expand", true)
        // 520 ms of looper time lets any delayed exit run before stopped is counted.
        idleMain(520)
        assertEquals(1, controller.asOneHanded().stopped)
    }

    @Test
    fun aControlCenterSeenOpenAfterItsExpandGestureLeavesOneHandedMode() {
        val sysUi = start()
        val controller = sysUi.create(OneHandedController::class.java)
        Settings.Secure.putInt(cr, "one_handed_mode_activated", 1)
        // Open before the expand event, so the check after the up finds the control center
        // expanded.
        sysUi.create(ControlCenterImpl::class.java).expandedState.value = true
        sysUi.call(ControlCenterEventHandlerImpl(), "handleExpandEvent", touch(MotionEvent.ACTION_UP, 0.1f))
        idleMain(100)
        assertEquals(1, controller.asOneHanded().stopped)
    }

    @Test
    fun theOneHandedOverlayTurnsClearAndTheSystemRepaintIsHeldBack() {
        val sysUi = start()
        val overlay = FrameLayout(app).apply { background = ColorDrawable(Color.GRAY) }
        // Titled as the one-handed overlay, the window the addView hook acts on.
        val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            .apply { title = "OneHandedOverlay" }
        val display = app.getSystemService(WindowManager::class.java)!!.defaultDisplay
        // Called with the host's addView signature through the process so the hook runs;
        // idleMain(0) runs what it posts.
        sysUi.call(WindowManagerGlobal.getInstance(), "addView", overlay, lp, display, null, 0)
        idleMain(0)
        assertNull(overlay.background)
        // A later repaint through the process is dropped too, so the overlay stays clear.
        sysUi.call(overlay, "setBackgroundDrawable", ColorDrawable(Color.RED))
        assertNull(overlay.background)
    }

    @Test
    fun theAnimationDurationFollowsTheScaleWithinBoundsAndTheCurveIsReplaced() {
        Settings.Global.putString(cr, "oh_tuner_anim_scale", "1.5")
        val sysUi = start()
        val organizer = sysUi.create(OneHandedDisplayAreaOrganizer::class.java)
        // 900 ms, consistent with a 600 ms base scaled by 1.5.
        assertEquals(900, fieldOf(organizer, "mEnterExitAnimationDurationMs"))
        val anim = sysUi.call(OneHandedAnimationController(), "setupOneHandedTransitionAnimator", ValueAnimator())
        // the default curve, ease-out quart: 10% of the time covers 34% of the way
        assertEquals(0.34f, (anim as ValueAnimator).interpolator.getInterpolation(0.1f), 0.01f)
        // Durations stay within 120..2000 ms: 1500 × 2 = 3000 is cut to 2000, and 0 × 0.1 is
        // raised to 120.
        assertEquals(2000, AnimCtl.scaledDuration(1500, 2f))
        assertEquals(120, AnimCtl.scaledDuration(0, 0.1f))
        // curve 1 is smoothstep (10% travels 3%), curve 2 ease-out cubic (27%), as Cfg lists them
        assertEquals(0.028f, AnimCtl.curveOf(1).getInterpolation(0.1f), 0.005f)
        assertEquals(0.27f, AnimCtl.curveOf(2).getInterpolation(0.1f), 0.005f)
    }

    @Test
    fun setBroadcastLandsInGlobalSettingsProbeDiagnosesAndReloadEndsTheProcess() {
        val sysUi = start()
        val organizer = sysUi.create(OneHandedDisplayAreaOrganizer::class.java)
        // A SET extra lands in Settings.Global under the same key and value.
        app.sendBroadcast(Intent(ACTION_SET).putExtra("oh_tuner_anim_scale", "1.5"))
        idleMain(0)
        assertEquals("1.5", Settings.Global.getString(cr, "oh_tuner_anim_scale"))
        // another app, which lacks HyperHand's permission, is not heard
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.other" })
        app.createPackageContext("com.other", 0)
            .sendBroadcast(Intent(ACTION_SET).putExtra("oh_tuner_anim_scale", "3.0"))
        idleMain(0)
        assertEquals("1.5", Settings.Global.getString(cr, "oh_tuner_anim_scale"))
        // Still 900 ms, the value for 1.5, so the refused 3.0 reached neither the setting nor the
        // organizer.
        assertEquals(900, fieldOf(organizer, "mEnterExitAnimationDurationMs"))
        // probe stamps the heartbeat and then logs its diagnostics
        app.sendBroadcast(Intent(ACTION_SET).putExtra("oh_tuner_action", "probe"))
        idleMain(0)
        // Only the tag and the message's start are matched, not the diagnostics themselves.
        assertTrue(ShadowLog.getLogsForTag("HyperHand").any { it.msg.startsWith("probe: panelExpanded=") })
        // reload kills its own process 400 ms later; Robolectric's Process records the kill
        app.sendBroadcast(Intent(ACTION_SET).putExtra("oh_tuner_action", "reload"))
        // Idling exactly 400 ms reaches the delayed kill.
        idleMain(400)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun systemUiWritesItsHeartbeat() {
        start()
        assertNotNull(Settings.Global.getString(cr, "oh_tuner_alive_sysui"))
        // Only SystemUI's key is set; no launcher was loaded in this test.
        assertNull(Settings.Global.getString(cr, "oh_tuner_alive_launcher"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aWallpaperGivesTheBackgroundWindowItsBlurAndBlurOffTheHostColour() {
        // Set before start so the blur thread has a wallpaper to read; awaitBlur joins that
        // thread.
        ShadowWallpaperManager.setWallpaper(twoHalves())
        val sysUi = start()
        val layer = sysUi.create(BackgroundWindowManager::class.java, app)
        sysUi.call(layer, "initView")
        awaitBlur()
        val panel = fieldOf(layer, "mBackgroundView") as View
        val blurred = (panel.background as BitmapDrawable).bitmap
        // the halves' edge is spread over many rows
        assertTrue((0 until blurred.height).map { blurred.getPixel(0, it) }.distinct().size > 10)
        // a new wallpaper of the same size replaces the blur on a panel that shows only its top
        panel.layout(0, 0, app.resources.displayMetrics.widthPixels, app.resources.displayMetrics.heightPixels / 2)
        // Two new wallpapers of the same size in turn, each followed by showBackgroundLayer and a
        // wait for the blur thread.
        for (wallpaper in listOf(twoHalves(top = ORANGE, bottom = BLUE), twoHalves())) {
            ShadowWallpaperManager.setWallpaper(wallpaper)
            sysUi.call(layer, "showBackgroundLayer")
            awaitBlur()
        }
        val top = (panel.background as BitmapDrawable).bitmap.getPixel(0, 0)
        assertTrue(Color.blue(top) > Color.red(top))  // blue over orange again
        // With blur off, the next showBackgroundLayer gives the panel a plain colour instead of
        // the bitmap.
        app.sendBroadcast(Intent(ACTION_SET).putExtra("oh_tuner_blur_bg", "0"))
        idleMain(0)
        sysUi.call(layer, "showBackgroundLayer")
        assertEquals(0xFFF2F2F2.toInt(), (panel.background as ColorDrawable).color)  // the stand-in's scrim
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun withNoPanelTheOverlayShowsTheBlurInstead() {
        ShadowWallpaperManager.setWallpaper(twoHalves())
        // No BackgroundWindowManager is created here, so no panel exists to carry the blur built
        // at start.
        val sysUi = start()
        awaitBlur()
        val overlay = FrameLayout(app)
        val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            .apply { title = "OneHandedOverlay" }
        val display = app.getSystemService(WindowManager::class.java)!!.defaultDisplay
        sysUi.call(WindowManagerGlobal.getInstance(), "addView", overlay, lp, display, null, 0)
        idleMain(4000)  // the fallback at 400 ms, the overlay's refreshes until 3.8 s
        // A bitmap now, where the clear-overlay test left the background null.
        assertTrue(overlay.background is BitmapDrawable)
    }

    private companion object {
        /**
         * The same action SettingsViewModel's commits carry.
         */
        const val ACTION_SET = "io.github.evrito.hyperhand.action.SET"
    }
}
