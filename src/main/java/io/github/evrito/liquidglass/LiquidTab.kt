package io.github.evrito.liquidglass

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Represents a single tab item in the liquid glass navigation bar.
 *
 * @property label The tab's text label.
 * @property icon The [ImageVector] shown for this tab.
 */
data class LiquidTab(
    val label: String,
    val icon: ImageVector,
)
