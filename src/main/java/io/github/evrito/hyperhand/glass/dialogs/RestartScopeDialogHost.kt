/*
 * Lets ordinary View-based code show a Compose restart-scope dialog by wrapping it in a View.
 * Callers use the setters to supply the scopes, callbacks, theme and visibility. Each setter
 * writes Compose state, so Content recomposes and passes the current values to RestartScopeDialog.
 * Dismiss and confirm events go back out through the two listener interfaces.
 */
package io.github.evrito.hyperhand.glass.dialogs

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

class RestartScopeDialogHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AbstractComposeView(context, attrs) {

    private var show by mutableStateOf(false)
    private var scopes by mutableStateOf(emptyList<RestartScope>())
    private var dismissCb by mutableStateOf<OnDismiss?>(null)
    private var confirmCb by mutableStateOf<OnConfirm?>(null)
    /**
     * Starts from the configuration's night bit at construction; after that, only setDarkMode
     * changes it.
     */
    private var dark by mutableStateOf(isNightMode())

    init {
        // The composition is disposed when the view tree's lifecycle is destroyed, not when the
        // view is detached.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
        )
    }

    @Suppress("unused")
    fun setRestartScopes(items: List<RestartScope>) { scopes = items }
    @Suppress("unused")
    fun setCallbacks(onDismiss: OnDismiss?, onConfirm: OnConfirm?) {
        dismissCb = onDismiss
        confirmCb = onConfirm
    }

    fun show() { show = true }
    fun hide() { show = false }

    @Suppress("unused")
    fun setDarkMode(isDark: Boolean) { dark = isDark }

    @Composable
    override fun Content() {
        MiuixTheme(colors = if (dark) darkColorScheme() else lightColorScheme()) {
            // The transparent container and zero insets stop the scaffold adding a background or
            // padding around the dialog.
            Scaffold(
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { _ ->
                val onDismiss: () -> Unit = { dismissCb?.onDismiss() }
                // The callbacks are read when the event fires, so a null callback makes that event
                // do nothing.
                val onConfirm: (List<String>) -> Unit = { selected ->
                    confirmCb?.onConfirm(selected)
                }
                RestartScopeDialog(
                    show = show,
                    scopes = scopes,
                    onDismissRequest = onDismiss,
                    onConfirm = onConfirm,
                )
            }
        }
    }

    private fun isNightMode(): Boolean {
        // The mask keeps only the night bits, so any value other than UI_MODE_NIGHT_YES, undefined
        // included, gives the light theme.
        val nightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }

    interface OnDismiss { fun onDismiss() }
    interface OnConfirm { fun onConfirm(selectedPackages: List<String>) }
}
