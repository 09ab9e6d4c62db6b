/*
 * Stand-in for the miuix Compose library's NavigationItem (top.yukonga.miuix.kmp.basic): a
 * navigation bar tab's label and icon.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationItem(val label: String, val icon: ImageVector)
