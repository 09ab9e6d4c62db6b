/*
 * Sets the press gesture, and any null or unrecognised id is read as SHORT.
 */
package io.github.evrito.hyperhand.smartkey.data

enum class PressType(val id: String) {
    SHORT("short"),
    LONG("long"),
    DOUBLE("double"),
    REPEAT("repeat");

    companion object {
        fun from(id: String?): PressType = values().firstOrNull { it.id == id } ?: SHORT
    }
}
