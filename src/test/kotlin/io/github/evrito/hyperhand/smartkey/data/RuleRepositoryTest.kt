/*
 * Tests RuleRepository on rules made by rule(). It covers conflict detection, where a duplicate
 * lands and its priority, and the Settings.Global mirror of each save: the rules JSON, a version
 * counter and a CRC32 of that JSON. It also covers the su fallback when the permission is missing.
 * The su test uses the STUB_DIR directory: calls.log there records the commands run, and su.deny
 * makes a listed command be refused.
 */
package io.github.evrito.hyperhand.smartkey.data

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import java.io.File
import java.util.zip.CRC32
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuleRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = RuleRepository(app)

    @Before
    fun grant() = shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")

    /**
     * The name is the upper-cased id, so conflicts report "A" and "B".
     */
    private fun rule(id: String, enabled: Boolean = true, priority: Int = 0, vararg m: KeyMapping) =
        Rule(id = id, name = id.uppercase(), enabled = enabled, priority = priority, mappings = m.toList())

    @Test
    fun conflictsAreOneKeyAndPressInTwoEnabledRules() {
        val upShort = KeyMapping(KeyType.VOLUME_UP, PressType.SHORT, ActionType.NEXT)
        repo.saveRules(listOf(
            rule("a", m = arrayOf(upShort)),
            rule("b", m = arrayOf(upShort.copy(action = ActionType.PLAY))),
            rule("c", enabled = false, m = arrayOf(upShort)),
            rule("d", m = arrayOf(upShort.copy(press = PressType.LONG))),
        ))
        // c is disabled and d uses LONG, so only a and b share VOLUME_UP SHORT; they conflict even
        // though their actions differ.
        assertEquals(listOf(Conflict(KeyType.VOLUME_UP, PressType.SHORT, listOf("A", "B"))), repo.detectConflicts())
    }

    @Test
    fun duplicateAddsACopyRightBelowItsSource() {
        repo.saveRules(listOf(rule("top", priority = 9), rule("src", priority = 5), rule("low", priority = 3)))
        // The copy gets priority 4, one below src's 5 and above low's 3, so it is listed right
        // after src.
        val copy = repo.duplicate("src")!!
        assertEquals("SRC" + app.getString(io.github.evrito.hyperhand.glass.R.string.sk_copy_suffix), copy.name)
        assertEquals(listOf("top", "src", copy.id, "low"), repo.loadRules().map { it.id })
        assertEquals(4, copy.priority)
    }

    @Test
    fun everySaveMirrorsToGlobalWithANewVersionAndTheCrc() {
        // Two saves, upsert then setEnabled, leave version "2"; the sum is the CRC32 of the
        // K_RULES string's bytes, as a decimal string.
        repo.upsert(rule("a"))
        repo.setEnabled("a", false)
        val cr = app.contentResolver
        val json = Settings.Global.getString(cr, RuleRepository.K_RULES)
        assertEquals("2", Settings.Global.getString(cr, RuleRepository.K_VERSION))
        assertEquals(CRC32().apply { update(json.toByteArray()) }.value.toString(), Settings.Global.getString(cr, RuleRepository.K_SUM))
        assertEquals(false, JSONArray(json).getJSONObject(0).getBoolean("enabled"))
    }

    @Test
    fun withoutThePermissionSuGrantsItAndARefusalSkipsTheSync() {
        // With the permission denied, the save runs su -c pm grant, which the stub logs in
        // calls.log.
        shadowOf(app).denyPermissions("android.permission.WRITE_SECURE_SETTINGS")
        val stubs = File(System.getenv("STUB_DIR")).apply { deleteRecursively(); mkdirs() }
        repo.upsert(rule("a"))
        assertTrue(stubs.resolve("calls.log").readText()
            .contains("su -c pm grant ${app.packageName} android.permission.WRITE_SECURE_SETTINGS"))
        // The grant went through, so this save was mirrored and the version is "1".
        assertEquals("1", Settings.Global.getString(app.contentResolver, RuleRepository.K_VERSION))
        // The stub now refuses pm grant, so the second upsert is not mirrored and the version
        // stays "1".
        stubs.resolve("su.deny").writeText("pm grant\n")
        repo.upsert(rule("b"))
        assertEquals("1", Settings.Global.getString(app.contentResolver, RuleRepository.K_VERSION))
        stubs.deleteRecursively()
    }
}
