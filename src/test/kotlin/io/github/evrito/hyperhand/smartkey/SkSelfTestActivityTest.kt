/*
 * Launches SkSelfTestActivity, which logs results under the tag HHSKTest. The test parses the
 * TOTAL line into cases run, passed and failed. It requires more than 20 cases, no failures, all
 * cases passed and a finished activity.
 */
package io.github.evrito.hyperhand.smartkey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SkSelfTestActivityTest {
    @Test
    fun launchRunsTheEngineMatrixAndFinishes() {
        val activity = Robolectric.buildActivity(SkSelfTestActivity::class.java).setup().get()
        val lines = ShadowLog.getLogsForTag("HHSKTest").map { it.msg }
        val report = lines.first { it.startsWith("TOTAL") }
        val (total, passed, failed) = Regex("""TOTAL (\d+)\s+PASSED (\d+)\s+FAILED (\d+)""")
            .find(report)!!.destructured.toList().map { it.toInt() }
        assertTrue("no case ran: $report", total > 20)
        // The failure message lists every [FAIL] line, so a broken case is named in the report.
        assertEquals(lines.filter { it.startsWith("[FAIL]") }.joinToString("\n"), 0, failed)
        assertEquals(total, passed)
        assertTrue(activity.isFinishing)
    }
}
