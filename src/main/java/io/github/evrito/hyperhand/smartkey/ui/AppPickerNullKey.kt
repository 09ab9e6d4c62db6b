/*
 * A function object that ignores its AppEntry and always returns null.
 */
package io.github.evrito.hyperhand.smartkey.ui

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private object AppPickerNullKey : (AppEntry) -> Any? {
    override fun invoke(item: AppEntry): Any? = null
}
