/*
 * Sets how conditions combine, and an unknown or null id falls back to AND.
 */
package io.github.evrito.hyperhand.smartkey.data

enum class Logic(val id: String) {
    AND("and"),
    OR("or");

    companion object {
        fun from(id: String?): Logic = values().firstOrNull { it.id == id } ?: AND
    }
}
