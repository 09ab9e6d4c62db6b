/*
 * Checks SkStatusActivity before and after a value appears under ModuleStatus.KEY_HOOK_PROBE in
 * Settings.Global. A package named org.lsposed.manager is installed, so sk_117 shows twice. While
 * the probe is unset, sk_106 and the sk_112 help are shown. After "hooked" is written and the
 * activity resumes, sk_105 shows and sk_112 is gone.
 */
package io.github.evrito.hyperhand.smartkey

import android.app.Application
import android.content.pm.PackageInfo
import android.provider.Settings

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.ModuleStatus
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun showsTheHookProbeAndHelpOnlyWhileInactive() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.lsposed.manager" })
        val status = Robolectric.buildActivity(SkStatusActivity::class.java).setup()
        compose.onNodeWithText(app.getString(R.string.sk_106)).assertExists()
        compose.onNodeWithText(app.getString(R.string.sk_112)).assertExists()
        // LSPosed and the module itself both read as installed
        compose.onAllNodesWithText(app.getString(R.string.sk_117)).assertCountEquals(2)

        Settings.Global.putString(app.contentResolver, ModuleStatus.KEY_HOOK_PROBE, "hooked")
        // Pausing and resuming makes the screen read the status again after the write.
        status.pause().resume()
        compose.onNodeWithText(app.getString(R.string.sk_105)).assertExists()
        compose.onNodeWithText(app.getString(R.string.sk_112)).assertDoesNotExist()
    }
}
