/*
 * A Compose card hosted inside a classic Android view. It shows a bold title, a summary of up to
 * two lines, an optional embedded Android view in the bottom-end corner, and a caller-chosen
 * background color. The public setters write into Compose snapshot state, and Content reads that
 * state, so each setter call makes the card recompose with the new values. Light or dark Miuix
 * colors follow the night-mode bits of the current configuration.
 */
package io.github.evrito.hyperhand.glass.dialogs

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

/**
 * JvmOverloads generates both the (context) and (context, attrs) constructors, so the view can be
 * built from code or inflated from XML.
 */
class StatusCardHost
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AbstractComposeView(context, attrs) {

    // region Interface
    fun provideIconView(v: View){
        // AndroidView attaches this view inside the host, so it should not already have another
        // parent.
        iconView = v
    }
    // This overloads View.setBackground(Drawable) with an Int parameter. It only colors the
    // Compose card and leaves the view's own background alone.
    fun setBackground(color: Int){
        bgColor = color
    }
    // Both colors are ARGB ints, converted with Color(Int) at composition.
    fun setTitle(text: String, color: Int){
        title = text
        titleColor = color
    }
    fun setSummary(text: String, color: Int){
        summary = text
        summaryColor = color
    }
    // endregion

    // region Compose
    private var bgColor by mutableStateOf(0xFFDFFAE4.toInt())

    private var title by mutableStateOf("")
    private var titleColor by mutableStateOf(0xFF101010.toInt())

    private var summary by mutableStateOf("")
    private var summaryColor by mutableStateOf(0xFF2F3A32.toInt())

    // While this is null, no icon box is composed at all.
    private var iconView by mutableStateOf<View?>(null)

    init{
        // Dispose the composition when the view tree's lifecycle owner is destroyed
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    @Composable
    override fun Content() {
        // Masking uiMode leaves only the night bits, so other uiMode flags do not affect the theme
        // choice.
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

        MiuixTheme(
            colors = if (isDarkMode) darkColorScheme() else lightColorScheme()
        ) {
            Card(
                modifier = Modifier.fillMaxSize(),
                colors = CardDefaults.defaultColors(color = Color(bgColor)),
                pressFeedbackType = PressFeedbackType.Tilt,
                showIndication = true
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The icon box is composed before the Column, so the texts draw on top of the
                    // icon. The offset shifts the icon 22dp right and 24dp down from the
                    // bottom-end corner.
                    iconView?.let { view ->
                        Box(
                            Modifier.fillMaxSize().offset(x = 22.dp, y = 24.dp),
                            contentAlignment = Alignment.BottomEnd
                        ) {
                            AndroidView(factory = { view })
                        }
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = title,
                            color = Color(titleColor),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The summary is capped at two lines, while the title has no line limit.
                        Text(
                            text = summary,
                            modifier = Modifier.padding(top = 2.dp),
                            color = Color(summaryColor),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 2
                        )
                    }
                }
            }
        }
    }
    // endregion
}
