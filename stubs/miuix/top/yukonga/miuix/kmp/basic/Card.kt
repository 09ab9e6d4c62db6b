/*
 * Stand-in for the miuix Compose library's Card and CardDefaults (top.yukonga.miuix.kmp.basic):
 * a rounded column on the surface colour that can be clicked and answers presses.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

/** Fill and content colour of a [Card]. */
class CardColors(val color: Color, val contentColor: Color)

object CardDefaults {
    /** Cards filled with [color], content in the scheme's onSurface. */
    @Composable
    fun defaultColors(color: Color = MiuixTheme.colorScheme.surface): CardColors =
        CardColors(color, MiuixTheme.colorScheme.onSurface)
}

private val CardShape = RoundedCornerShape(16.dp)

/**
 * A card. With [onClick] the whole card is clickable; [pressFeedbackType] Tilt sinks it while
 * pressed and [showIndication] draws the press indication over it.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    colors: CardColors = CardDefaults.defaultColors(),
    pressFeedbackType: PressFeedbackType = PressFeedbackType.None,
    showIndication: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed && pressFeedbackType == PressFeedbackType.Tilt) 0.97f else 1f,
        label = "cardPress",
    )
    val indication = if (showIndication) LocalIndication.current else null
    val press = when {
        onClick != null -> Modifier.clickable(source, indication, onClick = onClick)
        // Without a click the card still shows that it is pressed.
        pressFeedbackType != PressFeedbackType.None || showIndication ->
            Modifier.indication(source, indication).pointerInput(source) {
                detectTapGestures(onPress = {
                    val p = PressInteraction.Press(it)
                    source.emit(p)
                    source.emit(if (tryAwaitRelease()) PressInteraction.Release(p) else PressInteraction.Cancel(p))
                })
            }
        else -> Modifier
    }
    Column(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(CardShape)
            .background(colors.color)
            .then(press),
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) { content() }
    }
}
