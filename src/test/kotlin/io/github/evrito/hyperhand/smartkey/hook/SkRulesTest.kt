/*
 * Checks SkEngine, SkModel and SkConfig without a device, using a Run object that acts as both the
 * engine's clock and its action sink. With Run, time moves only when a test moves it, so every
 * press and every queued timer lands at a chosen millisecond. The config test publishes rule JSON,
 * a checksum and a version into Settings.Global and reads them back through SkConfig.get.
 */
package io.github.evrito.hyperhand.smartkey.hook

import android.provider.Settings
import android.view.KeyEvent
import io.github.evrito.hyperhand.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules under the key hook: SkEngine's press timing where SkSelfTest does not reach, SkModel's
 * bounds and parsing, SkConfig's version and checksum gate.
 */
@RunWith(RobolectricTestRunner::class)
class SkRulesTest {
    /** An engine on a hand-driven clock; delayed tasks run only when [advance] passes them. */
    private class Run(vararg maps: SkModel.Mapping) : SkEngine.Clock, SkEngine.ActionSink {
        /**
         * Start time in ms; every key event and every due time is measured from this clock.
         */
        var now = 1000L
        /**
         * Queued timers, each stored as its due time paired with its runnable.
         */
        val tasks = mutableListOf<Pair<Long, Runnable>>()
        val fired = mutableListOf<String>()
        /**
         * The engine runs on this Run's clock and reports to its sink, with one rule holding the
         * given mappings.
         */
        val engine = SkEngine(this, this).apply {
            setTestSnapshot(SkModel.Snapshot(1, "", true,
                listOf(SkModel.Rule("r", "r", true, true, 0, emptyList(), maps.toList()))))
        }

        override fun uptime() = now
        override fun postDelayed(r: Runnable, ms: Long) { tasks += now + ms to r }
        /**
         * Matches by identity and drops every queued entry for that runnable.
         */
        override fun remove(r: Runnable) { tasks.removeAll { it.second === r } }
        override fun fire(action: String, packages: List<String>) { fired += action }
        /**
         * A key the engine passes on shows up here as "volume", so a test can tell it apart from a
         * fired action.
         */
        override fun adjustVolume(keyCode: Int) { fired += "volume" }

        /**
         * Runs due tasks in due-time order and sets now to each task's time before running it. The
         * filter is rechecked on every pass, so a task queued by another task still runs if it
         * falls due before end. For example, advance(500) at now 1000 runs a task due at 1300, and
         * then one it queues for 1400.
         */
        fun advance(ms: Long) {
            val end = now + ms
            while (true) {
                val t = tasks.filter { it.first <= end }.minByOrNull { it.first } ?: break
                tasks.remove(t); now = t.first; t.second.run()
            }
            now = end
        }

        fun key(action: Int, repeat: Int = 0) =
            engine.onKeyEvent(KeyEvent(now, now, action, KeyEvent.KEYCODE_VOLUME_UP, repeat), null).consume

        /**
         * Each tap holds the key for 80 ms, so downs are 80 + gapMs apart.
         */
        fun tap(gapMs: Long) { key(KeyEvent.ACTION_DOWN); advance(80); key(KeyEvent.ACTION_UP); advance(gapMs) }
    }

    /**
     * The defaults 500, 300 and 3 are the same values SkModel.Mapping falls back to in the bounds
     * test.
     */
    private fun map(press: String, action: String, longMs: Int = 500, tapMs: Int = 300, repeat: Int = 3) =
        SkModel.Mapping(SkModel.K_VOLUME_UP, press, action, longMs, tapMs, repeat)

    @Test
    fun pressSlotTiming() {
        // a lone short mapping fires on the down, before the key comes up
        val short = Run(map("short", "next"))
        short.key(KeyEvent.ACTION_DOWN)
        assertEquals(listOf("next"), short.fired)
        // a repeat-only chain waits at least 400 ms between taps, past its 300 ms tap window
        val chain = Run(map("repeat", "pause"))
        // With a 350 ms gap, downs land at 1000, 1430 and 1860; with 450, at 1000, 1530 and 2060.
        repeat(3) { chain.tap(350) }
        assertEquals(listOf("pause"), chain.fired)
        val broken = Run(map("repeat", "pause"))
        repeat(3) { broken.tap(450) }
        assertEquals(emptyList<String>(), broken.fired)
        // auto-repeat past the threshold fires long before its timer does, and only once
        val long = Run(map("long", "play"))
        long.key(KeyEvent.ACTION_DOWN)
        // Moving now directly skips advance, so the long-press timer stays queued while the repeat
        // at 1600 is already past 500 ms.
        long.now += 600
        long.key(KeyEvent.ACTION_DOWN, repeat = 1)
        long.key(KeyEvent.ACTION_DOWN, repeat = 2)
        // Lets any timer still queued come due; "play" must still appear only once.
        long.advance(100)
        assertTrue(long.key(KeyEvent.ACTION_UP))
        assertEquals(listOf("play"), long.fired)
    }

    @Test
    fun mappingBoundsFallBackToDefaultsAndParsingDropsWhatItCannotUse() {
        // 99 is out of range for all three fields and 1 is too low as a repeat count, so each
        // falls back to its default.
        val low = SkModel.Mapping("volume_up", "long", "next", 99, 99, 1)
        assertEquals(listOf(500, 300, 3), listOf(low.longPressMs, low.doubleTapMs, low.repeatCount))
        val high = SkModel.Mapping("volume_up", "long", "next", 5001, 2001, 21)
        assertEquals(listOf(500, 300, 3), listOf(high.longPressMs, high.doubleTapMs, high.repeatCount))
        // 5000, 100 and 20 are the edge values still accepted.
        val edge = SkModel.Mapping("volume_up", "long", "next", 5000, 100, 20)
        assertEquals(listOf(5000, 100, 20), listOf(edge.longPressMs, edge.doubleTapMs, edge.repeatCount))

        // The entry with no id is dropped, and the mapping with no key is dropped. The other
        // mapping takes press short and action pass_through. "hi" sorts first because its priority
        // is 5 and "lo" has the default.
        val rules = SkModel.parseRules("""[{"name":"no id"},
            {"id":"lo","logic":"Or","mappings":[{"press":"long"},{"key":"volume_up"}]},
            {"id":"hi","priority":5}]""")
        assertEquals(listOf("hi", "lo"), rules.map { it.id })
        // The logic value "Or" gives andLogic false.
        assertEquals(false, rules[1].andLogic)
        assertEquals(listOf("short/pass_through"), rules[1].mappings.map { "${it.press}/${it.action}" })
        // A top-level object instead of an array makes parsing throw.
        assertTrue(runCatching { SkModel.parseRules("{}") }.isFailure)
    }

    @Test
    fun configReloadsOnANewVersionWhoseChecksumHolds() {
        val cr = RuntimeEnvironment.getApplication().contentResolver
        // The version is written last, after the rules and checksum it announces. By default the
        // checksum is the CRC-32 of the JSON, so a good publish matches.
        fun publish(ver: String, json: String, sum: String = SkConfig.crc32(json)) {
            Settings.Global.putString(cr, SkConfig.K_RULES, json)
            Settings.Global.putString(cr, SkConfig.K_SUM, sum)
            Settings.Global.putString(cr, SkConfig.K_VERSION, ver)
        }
        fun snapshot(): SkModel.Snapshot {
            idleMain(400)  // past the read throttle
            return SkConfig.get(RuntimeEnvironment.getApplication())
        }
        fun ids() = snapshot().rules.map { it.id }
        Settings.Global.putString(cr, SkConfig.K_MASTER, "1")
        publish("101", """[{"id":"a"}]""")
        assertEquals(listOf("a"), ids())
        publish("101", """[{"id":"b"}]""")
        assertEquals(listOf("a"), ids())  // same version: not read again
        publish("102", """[{"id":"c"}]""", sum = "12345")
        assertEquals(listOf("a"), ids())  // checksum mismatch: the last good snapshot stays
        // Version 103 with a matching checksum is read even though 102 was turned down.
        publish("103", """[{"id":"d"}]""")
        assertEquals(listOf("d"), ids())
        // No new version is published here.
        Settings.Global.putString(cr, SkConfig.K_MASTER, "0")
        assertEquals(false, snapshot().master)  // the master switch alone is picked up too
    }
}
