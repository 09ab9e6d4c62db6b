/*
 * Adapts a per-entry content-type function to take an index, passing null results through
 * unchanged.
 */
package io.github.evrito.hyperhand.smartkey.ui

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private class AppPickerItemContentType(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
