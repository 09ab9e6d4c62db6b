package io.github.evrito.hyperhand

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import io.github.evrito.hyperhand.smartkey.SkSelfTestActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Starts the app under Robolectric, the host here (README: `mvn -q test -Dtest=StartApp`), and
 * writes what the activity shows to target/screenshots. Not a *Test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity: Activity = Robolectric.buildActivity(SkSelfTestActivity::class.java).setup().get()
        ShadowLog.getLogsForTag("HHSKTest").firstOrNull { it.msg.startsWith("TOTAL") }?.let { println(it.msg) }
        screenshot(activity, "start.png")
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val w = view.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
        val h = view.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screenshots").apply { mkdirs() }.resolve(name)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${out.absolutePath} ${bmp.width}x${bmp.height}")
    }
}
