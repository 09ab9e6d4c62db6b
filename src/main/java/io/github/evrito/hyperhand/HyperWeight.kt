/*
 * Maps role names to the Compose FontWeight constants, from Normal (400) to ExtraBold (800), so
 * styles pick weights by role.
 */
package io.github.evrito.hyperhand

import androidx.compose.ui.text.font.FontWeight

/**
 * UI 字重梯子。想换字重直接 `style.copy(fontWeight = HyperWeight.semiBold)`。
 *
 * 阶梯：
 *  - regular
 *  - medium
 *  - semiBold
 *  - bold
 *  - extraBold
 */
object HyperWeight {
    /**
     * regular is FontWeight.Normal at 400; the other names match their constants.
     */
    val regular: FontWeight = FontWeight.Normal
    val medium: FontWeight = FontWeight.Medium
    val semiBold: FontWeight = FontWeight.SemiBold
    val bold: FontWeight = FontWeight.Bold
    val extraBold: FontWeight = FontWeight.ExtraBold
}
