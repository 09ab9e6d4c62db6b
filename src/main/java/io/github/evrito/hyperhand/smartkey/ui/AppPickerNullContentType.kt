/*
 * Maps any AppEntry to null, giving every entry the same value.
 */
package io.github.evrito.hyperhand.smartkey.ui

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private object AppPickerNullContentType : (AppEntry) -> Any? {
    override fun invoke(item: AppEntry): Any? = null
}
