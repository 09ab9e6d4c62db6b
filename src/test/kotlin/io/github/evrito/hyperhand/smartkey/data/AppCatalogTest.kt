/*
 * Tests the disk cache of AppCatalog. refresh scans installed packages and keeps the result. On a
 * cold start, with the in-memory entries field cleared by reflection, snapshot reads the result
 * back from smartkey_apps.json. Entries hold a package, a label and a system flag, and a cache
 * marked with another version is ignored.
 */
package io.github.evrito.hyperhand.smartkey.data

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppCatalogTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cache = File(app.filesDir, "smartkey_apps.json")

    /** A cold process: nothing scanned in memory. */
    private fun forgetMemory() =
        AppCatalog::class.java.getDeclaredField("entries").apply { isAccessible = true }.set(AppCatalog, null)

    private fun install(pkg: String, label: String, system: Boolean) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        },
    )

    @Test
    fun aScanIsCachedOnDiskAndAColdStartReadsItBack() {
        install("com.sys", "Alpha", system = true)
        install("com.user", "beta", system = false)
        // Keeps only com. packages, so other installed packages stay out of the comparison. The
        // user app "beta" comes before the system app "Alpha", although "Alpha" is first by label.
        val scanned = AppCatalog.refresh(app).filter { it.pkg.startsWith("com.") }
        assertEquals(listOf(AppEntry("com.user", "beta", false), AppEntry("com.sys", "Alpha", true)), scanned)
        // com.user is removed from the package manager yet still comes back from the cache, and
        // labelOf answers from the cache too.
        shadowOf(app.packageManager).deletePackage("com.user")
        forgetMemory()
        assertEquals(scanned, AppCatalog.snapshot(app)!!.filter { it.pkg.startsWith("com.") })
        assertEquals("beta", AppCatalog.labelOf(app, "com.user"))
    }

    @Test
    fun aCacheOfAnotherVersionIsNotRead() {
        // A cache marked "v":2 gives null from snapshot, even though it holds a valid-looking app.
        cache.writeText("""{"v":2,"apps":[["com.a","A",false]]}""")
        forgetMemory()
        assertNull(AppCatalog.snapshot(app))
    }
}
