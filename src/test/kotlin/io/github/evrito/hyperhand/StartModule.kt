package io.github.evrito.hyperhand

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.android.server.policy.PhoneWindowManager
import com.android.systemui.recents.LauncherProxyService
import com.android.wm.shell.onehanded.BackgroundWindowManager
import com.android.wm.shell.onehanded.OneHandedController
import com.android.wm.shell.onehanded.OneHandedDisplayAreaOrganizer
import com.android.wm.shell.onehanded.OneHandedTouchHandler
import com.miui.home.recents.NavStubView
import host.MediaApp
import host.ShadowWallpaperManager
import io.github.evrito.hyperhand.smartkey.data.ActionType
import io.github.evrito.hyperhand.smartkey.data.KeyMapping
import io.github.evrito.hyperhand.smartkey.data.KeyType
import io.github.evrito.hyperhand.smartkey.data.PressType
import io.github.evrito.hyperhand.smartkey.data.Rule
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import host.TargetProcess
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Loads HyperHand into the three processes it hooks, as the Xposed framework would, and sets their
 * methods going (README: `mvn -q test -Dtest=StartModule -Dsurefire.failIfNoSpecifiedTests=false`).
 * The processes and their classes are the host stand-in under stubs/host, the framework's hook
 * dispatch is the libxposed stand-in's, and the Android side is Robolectric's. Prints the module's
 * log and what it did. Not a *Test, so the test run skips it. NATIVE graphics, so the wallpaper's
 * blur is really drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartModule {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val cr = RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putInt(cr, "one_handed_mode_enabled", 1)
        Settings.Global.putString(cr, "oh_tuner_launcher_hot_dp", "24")
        ShadowWallpaperManager.setWallpaper(twoHalves())

        val sysUi = loadHyperHand(systemUi())
        val controller = sysUi.create(OneHandedController::class.java)
        val organizer = sysUi.create(OneHandedDisplayAreaOrganizer::class.java)
        idleMain(900)
        val handler = OneHandedTouchHandler()
        sysUi.call(handler, "onInputEvent", touch(MotionEvent.ACTION_DOWN, 0.88f))
        val swallowed = sysUi.call(LauncherProxyService().mSysUiProxy, "onTransact", 10, null, null, 0)
        swipeDown(sysUi, handler, from = 1)
        println("==> SystemUI: shade forward during the swipe -> $swallowed, startOneHanded() calls: "
            + "${controller.asOneHanded().started}, animation ${fieldOf(organizer, "mEnterExitAnimationDurationMs")} ms, "
            + "heartbeat ${Settings.Global.getString(cr, "oh_tuner_alive_sysui")}")
        val layer = sysUi.create(BackgroundWindowManager::class.java, RuntimeEnvironment.getApplication())
        sysUi.call(layer, "initView")
        sysUi.call(layer, "showBackgroundLayer")
        awaitBlur()
        println("==> SystemUI: background window, blur on: ${shown(fieldOf(layer, "mBackgroundView") as View)}")
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent("io.github.evrito.hyperhand.action.SET").putExtra("oh_tuner_blur_bg", "0"))
        idleMain(0)
        sysUi.call(layer, "showBackgroundLayer")
        println("==> SystemUI: background window, blur off: ${shown(fieldOf(layer, "mBackgroundView") as View)}")

        val launcher = loadHyperHand(launcher())
        idleMain(900)
        println("==> launcher: hot space ${launcher.call(NavStubView(), "getHotSpaceHeight")} px, "
            + "heartbeat ${Settings.Global.getString(cr, "oh_tuner_alive_launcher")}")

        val server = loadHyperHand(systemServer())
        writeRules(Rule("r1", mappings = listOf(KeyMapping(KeyType.VOLUME_UP, PressType.SHORT, ActionType.NEXT))))
        val player = MediaApp(server.enter(), "com.example.player", PlaybackState.STATE_PLAYING)
        val t = SystemClock.uptimeMillis()
        val queued = server.call(PhoneWindowManager(), "interceptKeyBeforeQueueing",
            KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0), 0)
        idleMain(600)
        println("==> system_server: volume up -> $queued (0 = consumed), media commands ${player.commands}, "
            + "hook probe ${Settings.Global.getString(cr, "hyperhand_sk_hook_probe")}")
    }
}

fun systemUi() = TargetProcess("com.android.systemui", "com.android.systemui", 10043)
fun launcher() = TargetProcess("com.miui.home", "com.miui.home", 10067)
fun systemServer() = TargetProcess("system", "system", 1000)

/** Rules as the smart-key screens save them: RuleRepository mirrors them into Settings.Global. */
fun writeRules(vararg rules: Rule) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")
    RuleRepository(app).apply { saveRules(rules.toList()); setMasterEnabled(true) }
}

/** The host's part in one process: new HyperHand() as java_init.list names it, then its two callbacks. */
fun loadHyperHand(process: TargetProcess): TargetProcess {
    val module = process.newModule()
    module.onModuleLoaded(process)
    module.onPackageLoaded(process)
    return process
}

const val BLUE = 0xFF1E64C8.toInt()
const val ORANGE = 0xFFF08C28.toInt()

/** A wallpaper of two plain halves, blue over orange unless told. */
fun twoHalves(top: Int = BLUE, bottom: Int = ORANGE): Bitmap = Bitmap.createBitmap(
    IntArray(100 * 200) { if (it < 100 * 100) top else bottom }, 100, 200, Bitmap.Config.ARGB_8888)

/** Waits for BlurBg's build thread, if one runs. */
fun awaitBlur() = Thread.getAllStackTraces().keys.filter { it.name == "HyperHand-blur" }.forEach { it.join(5000) }

/** The blurred bitmap's size on [view], if it shows one, and the pixel its background draws mid-height. */
fun shown(view: View): String {
    val blurred = (view.background as? BitmapDrawable)?.bitmap
    val out = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
    view.background?.run { setBounds(0, 0, out.width, out.height); draw(Canvas(out)) }
    return "blurred bitmap ${blurred?.run { "${width}x$height" }}, pixel mid-height #%08X".format(out.getPixel(50, 100))
}

fun fieldOf(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

fun idleMain(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A touch at mid-width, [yFraction] of the screen height down, [dt] ms after [downTime]. */
fun touch(action: Int, yFraction: Float, downTime: Long = SystemClock.uptimeMillis(), dt: Long = 0): MotionEvent {
    val dm = RuntimeEnvironment.getApplication().resources.displayMetrics
    return MotionEvent.obtain(downTime, downTime + dt, action, dm.widthPixels / 2f, dm.heightPixels * yFraction, 0)
}

/** A swipe from the bottom zone down to the bottom edge, fed to the one-handed touch monitor. */
fun swipeDown(process: TargetProcess, handler: Any, from: Int = 0) {
    val t0 = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN to 0.88f, MotionEvent.ACTION_MOVE to 0.93f,
        MotionEvent.ACTION_MOVE to 0.98f, MotionEvent.ACTION_UP to 0.99f)
        .drop(from)
        .forEachIndexed { i, (action, y) -> process.call(handler, "onInputEvent", touch(action, y, t0, 30L * (i + from))) }
}
