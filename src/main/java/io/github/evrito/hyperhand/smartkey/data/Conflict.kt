/*
 * Pairs a key and press type with a list of rule names.
 */
package io.github.evrito.hyperhand.smartkey.data

data class Conflict(
    val key: KeyType,
    val press: PressType,
    val ruleNames: List<String>
)
