/*
 * Adapts a per-entry key function into an index-based one.
 */
package io.github.evrito.hyperhand.smartkey.ui

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private class AppPickerItemKey(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
