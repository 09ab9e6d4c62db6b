package io.github.evrito.hyperhand.glass.dialogs

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.MotionEvent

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
 * HyperHand-local Miuix NumberPicker alert host.
 */
class MiuixNumberPickerHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AbstractComposeView(context, attrs) {

    data class Request(
        val title: String,
        val labels: List<String>,
        val selectedIndex: Int,
        val onConfirm: OnConfirm,
        val onDismiss: OnDismiss,
    )

    private var request by mutableStateOf<Request?>(null)
    private var showing by mutableStateOf(false)
    /**
     * Starts from the system night-mode flag; setDarkMode can override it later.
     */
    private var dark by mutableStateOf(isNightMode())

    init {
        /**
         * Composition survives detach and is disposed only when the view tree's lifecycle is
         * destroyed.
         */
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    fun show(
        title: String,
        labels: List<String>,
        selectedIndex: Int,
        onConfirm: OnConfirm,
        onDismiss: OnDismiss,
    ) {
        request = Request(title, labels, selectedIndex, onConfirm, onDismiss)
        showing = true
    }

    fun isShowing(): Boolean = showing

    /**
     * Unlike a user dismiss, this never calls onDismiss, and clearing request makes Content render
     * nothing.
     */
    fun hide() {
        showing = false
        request = null
    }

    fun setDarkMode(isDark: Boolean) {
        dark = isDark
    }

    /**
     * While hidden, touches are declined so they fall through to views underneath; the dialog only
     * consumes input when shown.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (!showing) return false
        return super.dispatchTouchEvent(event)
    }

    @Composable
    override fun Content() {
        MiuixTheme(
            colors = if (dark) darkColorScheme() else lightColorScheme(),
        ) {
            Scaffold(
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) {
                // Nothing is drawn without a request or with an empty label list.
                val current = request ?: return@Scaffold
                if (current.labels.isEmpty()) return@Scaffold
                SingleNumberPickerDialog(
                    request = current,
                    showState = showing,
                    onDismiss = ::onDismissRequest,
                )
            }
        }
    }

    /**
     * Only the first dismiss while showing reaches the callback. The request is kept, so Content
     * still renders the dialog with showState false.
     */
    private fun onDismissRequest() {
        if (!showing) return
        showing = false
        request?.onDismiss?.onDismiss()
    }

    private fun isNightMode(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    interface OnConfirm {
        fun onConfirm(index: Int)
    }

    interface OnDismiss {
        fun onDismiss()
    }
}
