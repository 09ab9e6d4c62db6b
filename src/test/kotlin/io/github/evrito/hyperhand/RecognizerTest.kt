/*
 * Checks Recognizer's verdicts on short timed traces: judge feeds the first sample to begin, the
 * rest to add in order, and calls finish at the last sample's time. With the 1080×2400 screen at
 * density 3 the edge band is 32 × 3 = 96 px, so a lift counts as at the bottom from y 2304 down.
 */
package io.github.evrito.hyperhand

import org.junit.Assert.assertEquals
import org.junit.Test

/** Recognizer's verdicts on traces over a 1080x2400 screen at density 3 (the bottom edge band is 32 dp). */
class RecognizerTest {
    private val screen = Cfg.Screen().apply { width = 1080; height = 2400; density = 3f }

    /** Feeds (t ms, x, y) samples and returns "trigger/path" or the reason it was rejected. */
    private fun judge(cfg: Cfg, vararg p: Triple<Long, Int, Int>): String {
        // A fresh Recognizer per trace, so no samples carry over between cases.
        val rec = Recognizer()
        rec.begin(p[0].first, p[0].second.toFloat(), p[0].third.toFloat())
        p.drop(1).forEach { rec.add(it.first, it.second.toFloat(), it.third.toFloat()) }
        val r = rec.finish(p.last().first, cfg, screen)
        return if (r.trigger) "trigger/${r.path}" else r.reason
    }

    private fun pt(t: Long, x: Int, y: Int) = Triple(t, x, y)

    @Test
    fun edgeBoostAcceptsALiftAtTheBottomEdgeAndRejectsTheRest() {
        val cfg = Cfg()
        // Default settings, edge boost on: straight down, ending at y 2380 inside the 96 px band,
        // so the verdict is path E.
        assertEquals("trigger/E", judge(cfg, pt(0, 540, 2200), pt(50, 540, 2300), pt(100, 540, 2380)))
        // Same shape, but it ends at 2200, above the band's 2304.
        assertEquals("not_at_bottom", judge(cfg, pt(0, 540, 2000), pt(50, 540, 2100), pt(100, 540, 2200)))
        // Ends in the band but moves only 10 px in 30 ms.
        assertEquals("too_short", judge(cfg, pt(0, 540, 2350), pt(20, 540, 2355), pt(30, 540, 2360)))
        // A lone sample: only begin runs before finish.
        assertEquals("too_few_samples", judge(cfg, pt(0, 540, 2200)))
        assertEquals("not_downward", judge(cfg, pt(0, 540, 2300), pt(50, 540, 2250), pt(100, 540, 2200)))
        // 400 px sideways against 180 px down.
        assertEquals("lateral", judge(cfg, pt(0, 300, 2200), pt(50, 500, 2300), pt(100, 700, 2380)))
        // y drops back 100 px midway before reaching the edge.
        assertEquals("backtrack", judge(cfg, pt(0, 540, 2200), pt(40, 540, 2350), pt(80, 540, 2250), pt(120, 540, 2390)))
        // Reaches 2390, then rises 20 px before the lift.
        assertEquals("reverse_at_end", judge(cfg, pt(0, 540, 2000), pt(100, 540, 2390), pt(160, 540, 2370)))
        // The first accepted trace again, now taking 100 ms against a 50 ms limit.
        cfg.maxDurationMs = 50
        assertEquals("too_long", judge(cfg, pt(0, 540, 2200), pt(50, 540, 2300), pt(100, 540, 2380)))
    }

    @Test
    fun withoutEdgeBoostConfidenceDecides() {
        val cfg = Cfg().apply { endBoost = false }
        assertEquals("trigger/A", judge(cfg, pt(0, 540, 2000), pt(50, 540, 2150), pt(100, 540, 2300)))
        // Only 50 px in a whole second.
        assertEquals("too_slow", judge(cfg, pt(0, 540, 2000), pt(500, 540, 2025), pt(1000, 540, 2050)))
    }
}
