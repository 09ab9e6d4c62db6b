/*
 * Maps the two volume keys to stored string ids and Android KeyEvent codes. from returns null for
 * any other id.
 */
package io.github.evrito.hyperhand.smartkey.data

import android.view.KeyEvent

enum class KeyType(val id: String, val keyCode: Int) {
    VOLUME_UP("volume_up", KeyEvent.KEYCODE_VOLUME_UP),
    VOLUME_DOWN("volume_down", KeyEvent.KEYCODE_VOLUME_DOWN);

    companion object {
        fun from(id: String?): KeyType? = values().firstOrNull { it.id == id }
    }
}
