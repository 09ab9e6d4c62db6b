/*
 * Draws the app row at an index with its recommended flag always true.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.evrito.hyperhand.smartkey.data.AppEntry

private class AppPickerFixedRecommendedItem(
    private val items: List<AppEntry>,
    private val selected: Set<String>,
    private val onToggle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Selection comes from the set by package; recommendation is fixed, not looked up.
        AppRow(e, e.pkg in selected, true, onToggle)
    }
}
