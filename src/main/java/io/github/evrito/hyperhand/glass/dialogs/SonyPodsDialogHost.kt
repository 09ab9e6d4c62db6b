/*
 * Hosts the restart-scope dialog as a Compose view built in code and used from ordinary view code.
 * Callers configure it with setRestartScopes, setCallbacks and setDarkMode, then call show. Each
 * setter writes a Compose state field, so Content recomposes with the new values. User actions go
 * back out through the two listener interfaces. The dialog stays visible until the caller calls
 * hide.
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

/**
 * Programmatic Compose host for the restart-scope dialog (no XML).
 * Call [show]; receive results via [setCallbacks].
 */
class SonyPodsDialogHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AbstractComposeView(context, attrs) {

    fun interface OnDismiss {
        fun onDismiss()
    }

    fun interface OnConfirm {
        fun onConfirm(selectedPackages: List<String>)
    }

    /**
     * This is Compose state, so changing it from show() or hide() makes Content recompose.
     */
    private var show by mutableStateOf(false)
    private var scopes by mutableStateOf<List<RestartScope>>(emptyList())
    /**
     * Callbacks are kept in state and read only when an event fires, so the most recently set
     * listener always receives the event.
     */
    private var dismissCb by mutableStateOf<OnDismiss?>(null)
    private var confirmCb by mutableStateOf<OnConfirm?>(null)

    /**
     * This is taken once from the configuration at construction. A later night-mode change only
     * takes effect through setDarkMode.
     */
    private var dark by mutableStateOf(isNightMode())

    init {
        // The composition is kept across detach and reattach and is disposed only when the view
        // tree's lifecycle owner is destroyed, so the attached window must provide a
        // ViewTreeLifecycleOwner.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    fun setRestartScopes(items: List<RestartScope>) { scopes = items }

    fun setCallbacks(onDismiss: OnDismiss?, onConfirm: OnConfirm?) {
        // Either listener may be null, and the matching event is then ignored.
        dismissCb = onDismiss; confirmCb = onConfirm
    }

    /**
     * A dismiss request only calls dismissCb and leaves show true, so the caller must call hide()
     * to close the dialog.
     */
    fun show() { show = true }
    fun hide() { show = false }

    /** Switches MiuixTheme between the dark and light color scheme. */
    fun setDarkMode(isDark: Boolean) { dark = isDark }

    @Composable
    override fun Content() {
        MiuixTheme(if (dark) darkColorScheme() else lightColorScheme()) {
            // The transparent container and zero insets keep the scaffold from drawing a
            // background or padding around the dialog.
            Scaffold(
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { _ ->
                RestartScopeDialog(
                    show = show,
                    scopes = scopes,
                    onDismissRequest = { dismissCb?.onDismiss() },
                    onConfirm = { selected -> confirmCb?.onConfirm(selected) },
                )
            }
        }
    }

    private fun isNightMode(): Boolean {
        // The mask keeps only the night bits of uiMode; if the UI_MODE_NIGHT_YES bits are set, the
        // result equals it and dark mode is chosen.
        val mask = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        return mask == Configuration.UI_MODE_NIGHT_YES
    }
}
