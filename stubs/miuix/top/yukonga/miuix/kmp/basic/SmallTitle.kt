/*
 * Stand-in for the miuix Compose library's SmallTitle (top.yukonga.miuix.kmp.basic): a section
 * heading above a card.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** [text] in the subtitle style, inset by [padding] (the same as [insideMargin] unless given). */
@Composable
fun SmallTitle(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.onBackgroundVariant,
    insideMargin: PaddingValues = PaddingValues(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 8.dp),
    padding: PaddingValues = insideMargin,
) {
    Text(text, modifier.padding(padding), color = color, style = MiuixTheme.textStyles.subtitle)
}
