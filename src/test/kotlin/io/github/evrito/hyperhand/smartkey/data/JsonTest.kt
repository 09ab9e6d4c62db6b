/*
 * Round-trips Condition and KeyMapping through JSON and checks their fallbacks. A condition with
 * no packages gives the plain form, and an unknown condition type gives null. Unknown press and
 * action names fall back to KeyMapping's defaults, and an unknown key gives null.
 */
package io.github.evrito.hyperhand.smartkey.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonTest {
    @Test
    fun conditionRoundTripsAndDropsUnknownTypes() {
        val c = Condition(ConditionType.APP_FOREGROUND, listOf("com.a", "com.b"), enabled = false)
        assertEquals(c, Condition.fromJson(c.toJson()))
        assertEquals(Condition(ConditionType.LOCKED), Condition.fromJson(JSONObject("""{"type":"locked"}""")))
        assertNull(Condition.fromJson(JSONObject("""{"type":"on_the_moon","packages":["com.a"]}""")))
    }

    @Test
    fun keyMappingRoundTripsAndFallsBackToDefaults() {
        // The three numbers are further KeyMapping fields, and the round trip must keep them too.
        val m = KeyMapping(KeyType.VOLUME_DOWN, PressType.REPEAT, ActionType.PREVIOUS, 700, 250, 4)
        assertEquals(m, KeyMapping.fromJson(m.toJson()))
        // "triple" and "fly" are unknown, so press and action take the defaults, which makes it
        // equal to KeyMapping(VOLUME_UP).
        assertEquals(KeyMapping(KeyType.VOLUME_UP), KeyMapping.fromJson(JSONObject("""{"key":"volume_up","press":"triple","action":"fly"}""")))
        assertNull(KeyMapping.fromJson(JSONObject("""{"key":"power"}""")))
    }
}
