/*
 * Returns null for every AppEntry, ignoring the argument entirely.
 */
package io.github.evrito.hyperhand.smartkey.ui

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private object AppPickerNullContentType2 : (AppEntry) -> Any? {
    override fun invoke(item: AppEntry): Any? = null
}
