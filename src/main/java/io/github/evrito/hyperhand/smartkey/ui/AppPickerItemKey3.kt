/*
 * Resolves an index to a key through the captured list; indexes must be within items.
 */
package io.github.evrito.hyperhand.smartkey.ui

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private class AppPickerItemKey3(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
