/*
 * Holds fixed dp constants for page padding, card shape, row sizing, bars, content width and icon
 * boxes that the layouts share.
 */
package io.github.evrito.hyperhand

import androidx.compose.ui.unit.dp

// —— 尺寸 ——
object HyperDimens {
    val page = 12.dp
    val cardGap = 12.dp
    val cardRadius = 16.dp
    val rowMinH = 56.dp
    val rowPadH = 16.dp
    val rowPadV = 10.dp
    val titlePad = 26.dp
    val barH = 52.dp
    val headerBlock = 76.dp
    val contentMaxWidth = 560.dp
    val chevronSize = 14.dp
    val dropdownArrowW = 10.dp
    val dropdownArrowH = 16.dp
}
