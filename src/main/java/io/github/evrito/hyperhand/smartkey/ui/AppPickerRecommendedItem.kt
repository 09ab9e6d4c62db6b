/*
 * Renders one app row per list index, marking it selected and recommended by whether its package
 * is in each of the two sets.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private class AppPickerRecommendedItem(
    private val items: List<AppEntry>,
    private val selected: Set<String>,
    private val recommended: Set<String>,
    private val onToggle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Example: a package found in recommended but not selected gives the flags false, true.
        AppRow(e, e.pkg in selected, e.pkg in recommended, onToggle)
    }
}
