/*
 * Returns contentType(items[index]); a null result passes through, and an out-of-range index
 * throws.
 */
package io.github.evrito.hyperhand.smartkey.ui

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private class AppPickerItemContentType3(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
