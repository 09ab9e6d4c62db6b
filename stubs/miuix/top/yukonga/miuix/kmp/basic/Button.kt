/*
 * Stand-in for the miuix Compose library's Button, TextButton, IconButton and ButtonDefaults
 * (top.yukonga.miuix.kmp.basic): rounded clickable surfaces in the theme's colours.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Fill and content colour of a button, enabled and disabled. */
class ButtonColors(
    val color: Color,
    val disabledColor: Color,
    val contentColor: Color,
    val disabledContentColor: Color,
)

object ButtonDefaults {
    /** Secondary button: grey fill, onSurface content. */
    @Composable
    fun buttonColors(): ButtonColors = textButtonColors()

    /** Primary button: accent fill, onPrimary content. */
    @Composable
    fun buttonColorsPrimary(): ButtonColors = textButtonColorsPrimary()

    /** Text button filled with [color], its text in [textColor]. */
    @Composable
    fun textButtonColors(
        color: Color = MiuixTheme.colorScheme.secondary,
        textColor: Color = MiuixTheme.colorScheme.onSurface,
    ): ButtonColors = ButtonColors(
        color = color,
        disabledColor = color.copy(alpha = color.alpha * 0.6f),
        contentColor = textColor,
        disabledContentColor = MiuixTheme.colorScheme.disabledOnSecondary,
    )

    /** Text button in the accent colour. */
    @Composable
    fun textButtonColorsPrimary(): ButtonColors = MiuixTheme.colorScheme.let {
        ButtonColors(it.primary, it.primary.copy(alpha = 0.5f), it.onPrimary, it.onPrimary.copy(alpha = 0.7f))
    }
}

private val ButtonShape = RoundedCornerShape(16.dp)

/** A button whose [content] row is centred and coloured with the content colour of [colors]. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .clip(ButtonShape)
            .background(if (enabled) colors.color else colors.disabledColor)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides if (enabled) colors.contentColor else colors.disabledContentColor,
        ) { content() }
    }
}

/** A button showing [text], at least [minHeight] tall. */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    minHeight: Dp = 48.dp,
) {
    Box(
        modifier
            .clip(ButtonShape)
            .background(colors.color)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = minHeight)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colors.contentColor, fontWeight = FontWeight.Medium)
    }
}

/** A round 40dp touch target around [content]. */
@Composable
fun IconButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}
