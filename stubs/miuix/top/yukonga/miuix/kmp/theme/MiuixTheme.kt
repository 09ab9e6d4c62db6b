/*
 * Stand-in for the miuix Compose library's theme (top.yukonga.miuix.kmp.theme): the Colors scheme
 * with its light and dark variants, the text styles, MiuixTheme that provides both, and the
 * content colour that Text and Icon fall back to. Written from this app's call sites.
 */
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The colour scheme. Besides the roles the app reads, [surface] fills cards, popups and dialogs
 * and [secondary] fills secondary buttons and the off state of switches and checkboxes.
 */
class Colors(
    val primary: Color,
    val onPrimary: Color,
    val error: Color,
    val onError: Color,
    val background: Color,
    val onBackgroundVariant: Color,
    val surface: Color,
    val surfaceContainer: Color,
    val onSurface: Color,
    val onSurfaceSecondary: Color,
    val onSurfaceVariantSummary: Color,
    val onSurfaceVariantActions: Color,
    val onSurfaceContainer: Color,
    val secondary: Color,
    val disabledOnSecondary: Color,
)

/** Light scheme around the accent [primary]. */
fun lightColorScheme(primary: Color = Color(0xFF3482FF)): Colors = Colors(
    primary = primary,
    onPrimary = Color.White,
    error = Color(0xFFE94634),
    onError = Color.White,
    background = Color(0xFFF7F7F7),
    onBackgroundVariant = Color(0xFF8C93B0),
    surface = Color.White,
    surfaceContainer = Color.White,
    onSurface = Color.Black,
    onSurfaceSecondary = Color(0xFF999999),
    onSurfaceVariantSummary = Color(0xFF8A8A8A),
    onSurfaceVariantActions = Color(0xFF9A9A9A),
    onSurfaceContainer = Color(0xFF1C1C1C),
    secondary = Color(0xFFE6E6E6),
    disabledOnSecondary = Color(0xFFB8B8B8),
)

/** Dark scheme around the accent [primary]. */
fun darkColorScheme(primary: Color = Color(0xFF277AF7)): Colors = Colors(
    primary = primary,
    onPrimary = Color.White,
    error = Color(0xFFF14A3A),
    onError = Color.White,
    background = Color.Black,
    onBackgroundVariant = Color(0xFF787E96),
    surface = Color(0xFF1E1E1E),
    surfaceContainer = Color(0xFF242424),
    onSurface = Color(0xFFF2F2F2),
    onSurfaceSecondary = Color(0xFF7E7E7E),
    onSurfaceVariantSummary = Color(0xFF8C8C8C),
    onSurfaceVariantActions = Color(0xFF7A7A7A),
    onSurfaceContainer = Color(0xFFE6E6E6),
    secondary = Color(0xFF3A3A3A),
    disabledOnSecondary = Color(0xFF5A5A5A),
)

/** The named text styles. */
class TextStyles(
    val main: TextStyle = TextStyle(fontSize = 17.sp),
    val title1: TextStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Medium),
    val headline1: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium),
    val subtitle: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold),
    val body1: TextStyle = TextStyle(fontSize = 16.sp),
    val body2: TextStyle = TextStyle(fontSize = 14.sp),
    val footnote1: TextStyle = TextStyle(fontSize = 13.sp),
    val footnote2: TextStyle = TextStyle(fontSize = 11.sp),
)

/** Colour that Text and Icon use when the caller gives none. */
val LocalContentColor = compositionLocalOf { Color.Black }

private val LocalColors = staticCompositionLocalOf { lightColorScheme() }
private val LocalTextStyles = staticCompositionLocalOf { TextStyles() }

/** The scheme and styles of the enclosing [MiuixTheme]. */
object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = LocalTextStyles.current
}

/** Provides [colors] to [content]; its content colour starts as [Colors.onSurface]. */
@Composable
fun MiuixTheme(
    colors: Colors,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalContentColor provides colors.onSurface,
        content = content,
    )
}
