/*
 * Stand-in for the miuix Compose library's Icon (top.yukonga.miuix.kmp.basic): material3's Icon,
 * tinted with LocalContentColor unless told otherwise.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.theme.LocalContentColor

/** Draws [imageVector] in [tint]. */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)
}
