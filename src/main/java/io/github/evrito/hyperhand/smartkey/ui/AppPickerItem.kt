/*
 * Draws the app row at an index, checking selection by package and never marking it recommended.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private class AppPickerItem(
    private val items: List<AppEntry>,
    private val selected: Set<String>,
    private val onToggle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Example: a package in selected gives the flags true, false.
        AppRow(e, e.pkg in selected, false, onToggle)
    }
}
