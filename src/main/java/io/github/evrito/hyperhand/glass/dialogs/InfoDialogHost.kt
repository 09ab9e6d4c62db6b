/*
 * Lets InfoDialog be placed in XML layouts and driven from ordinary View code. The setters write
 * Compose mutable state, and Content reads that state. Each call to setContent, show, hide or
 * setDarkMode therefore recomposes the dialog with the new values. On dismissal the host only
 * calls the registered OnDismiss and never sets show to false itself, so that listener must call
 * hide(). The theme starts from the system night-mode flag read at construction.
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
 * 简单宿主：在 XML 里放置即可弹出“说明/帮助”对话框（只读，带可滚动区域）。
 */
class InfoDialogHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AbstractComposeView(context, attrs, 0) {

    init {
        // The composition is disposed when the view tree's lifecycle owner is destroyed, not on
        // detach, so state survives detaching and reattaching within that lifecycle.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    /**
     * As a fun interface, it can be passed as a lambda from both Kotlin and Java.
     */
    fun interface OnDismiss { fun onDismiss() }

    /**
     * The dialog starts hidden, with an empty title and body, until setContent and show are
     * called.
     */
    private var show by mutableStateOf(false)
    private var title by mutableStateOf("")
    private var body by mutableStateOf("")
    /**
     * When this is null, dismiss requests do nothing and the dialog stays visible.
     */
    private var dismissCb by mutableStateOf<OnDismiss?>(null)

    // 简单的暗色模式初始化
    private var dark by mutableStateOf(isNightMode())

    fun setContent(dialogTitle: String, dialogBody: String) {
        title = dialogTitle
        body = dialogBody
    }

    fun setOnDismiss(cb: OnDismiss?) { dismissCb = cb }

    fun show() { show = true }
    fun hide() { show = false }
    /**
     * Returns the requested visibility, which stays true after a dismiss until hide() is called.
     */
    fun isShowing(): Boolean = show

    fun setDarkMode(isDark: Boolean) { dark = isDark }

    @Composable
    override fun Content() {
        MiuixTheme(
            colors = if (dark) darkColorScheme() else lightColorScheme()
        ) {
            // The scaffold is transparent with zero insets, so the host adds no background or
            // padding of its own around the overlay.
            Scaffold(
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) {
                InfoDialog(
                    show = show,
                    title = title,
                    body = body,
                    onDismissRequest = { dismissCb?.onDismiss() }
                )
            }
        }
    }

    private fun isNightMode(): Boolean {
        // Masks uiMode down to its night bits; UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED give
        // false, so only an explicit night setting selects the dark scheme.
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}
