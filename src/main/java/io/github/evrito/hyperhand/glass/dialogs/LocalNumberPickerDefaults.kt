/*
 * Supplies the number picker's row height and a remembered set of text colors. Each color defaults
 * to the current Miuix theme unless the caller passes one.
 */
package io.github.evrito.hyperhand.glass.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import top.yukonga.miuix.kmp.theme.MiuixTheme

object LocalNumberPickerDefaults {
    val ItemHeight = 45.dp

    /**
     * Keying remember on all four colors returns the same LocalNumberPickerColors instance across
     * recompositions until any one of the colors changes.
     */
    @Composable
    fun colors(
        selectedTextColor: Color = MiuixTheme.colorScheme.onSurface,
        unselectedTextColor: Color = MiuixTheme.colorScheme.onSurfaceSecondary,
        disabledSelectedTextColor: Color = MiuixTheme.colorScheme.disabledOnSecondary,
        disabledUnselectedTextColor: Color = MiuixTheme.colorScheme.disabledOnSecondary,
    ): LocalNumberPickerColors = remember(
        selectedTextColor,
        unselectedTextColor,
        disabledSelectedTextColor,
        disabledUnselectedTextColor,
    ) {
        LocalNumberPickerColors(
            selectedTextColor = selectedTextColor,
            unselectedTextColor = unselectedTextColor,
            disabledSelectedTextColor = disabledSelectedTextColor,
            disabledUnselectedTextColor = disabledUnselectedTextColor,
        )
    }
}
