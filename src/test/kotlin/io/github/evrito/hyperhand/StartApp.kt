package io.github.evrito.hyperhand

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, the host here (README: `mvn -q test -Dtest=StartApp`): opens
 * HyperHandActivity on each of its three pages (the "page" extra) and writes what it shows to
 * target/screenshots. The compose rule drives the frames (and stops the About page's endless
 * wash animation). Not a *Test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // In touch mode, as a phone is: no row takes focus on its own.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        listOf("overview", "settings", "about").forEachIndexed { page, name ->
            val intent = Intent(ApplicationProvider.getApplicationContext(), HyperHandActivity::class.java)
                .putExtra("page", page)
            ActivityScenario.launch<HyperHandActivity>(intent).use { scenario ->
                rule.waitForIdle()
                scenario.onActivity { screenshot(it, "$name.png") }
            }
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawn by the hardware renderer, as on a device (the About page's wash is a RuntimeShader,
        // which a software canvas cannot draw).
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        var result = -1
        PixelCopy.request(activity.window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val out = File("target/screenshots").apply { mkdirs() }.resolve(name)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${out.absolutePath} ${bmp.width}x${bmp.height}")
    }
}
