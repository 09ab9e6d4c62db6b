/*
 * Holds four text colors for a number picker and returns the enabled or disabled variant for
 * selected and unselected entries, depending on the enabled flag.
 */
package io.github.evrito.hyperhand.glass.dialogs

import androidx.compose.ui.graphics.Color

/**
 * The fields are private, so callers read colors only through the two functions below.
 */
data class LocalNumberPickerColors(
    private val selectedTextColor: Color,
    private val unselectedTextColor: Color,
    private val disabledSelectedTextColor: Color,
    private val disabledUnselectedTextColor: Color,
) {
    internal fun selectedTextColor(enabled: Boolean): Color =
        if (enabled) selectedTextColor else disabledSelectedTextColor
    internal fun unselectedTextColor(enabled: Boolean): Color =
        if (enabled) unselectedTextColor else disabledUnselectedTextColor
}
