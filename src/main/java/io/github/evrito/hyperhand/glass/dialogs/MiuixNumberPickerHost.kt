/*
 * Hosts a Miuix overlay dialog with a single-column wheel picker inside a Compose view that an
 * ordinary View hierarchy can hold. show stores a Request and sets showing, both observable state,
 * so Content recomposes and renders the dialog. Confirm reports the clamped index and then runs
 * the dismiss path. Cancel and outside dismissal run only the dismiss path, which calls onDismiss
 * at most once per show. While nothing is showing, touches pass through to views behind the host.
 */
package io.github.evrito.hyperhand.glass.dialogs

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.overlay.OverlayDialog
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

    /**
     * Equality is data-class equality, and the dialog keys its selection on it, so a differing
     * Request resets the wheel to selectedIndex.
     */
    data class Request(
        val title: String,
        val labels: List<String>,
        val selectedIndex: Int,
        val onConfirm: OnConfirm,
        val onDismiss: OnDismiss,
    )

    /**
     * Compose state, so each assignment here or to the two fields below recomposes Content.
     */
    private var request by mutableStateOf<Request?>(null)
    private var showing by mutableStateOf(false)
    /**
     * Read once from the configuration at construction and changed only through setDarkMode
     * afterwards.
     */
    private var dark by mutableStateOf(isNightMode())

    init {
        /**
         * Keeps the composition until the view tree lifecycle is destroyed, not just until the
         * view detaches.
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
     * Clears the request so Content renders nothing. Unlike a user dismissal, it never calls
     * onDismiss.
     */
    fun hide() {
        showing = false
        request = null
    }

    fun setDarkMode(isDark: Boolean) {
        dark = isDark
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Returning false while hidden lets touches reach whatever lies beneath this view.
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
                val current = request ?: return@Scaffold
                // With no labels, no index is valid, so no dialog is drawn at all.
                if (current.labels.isEmpty()) return@Scaffold
                SingleNumberPickerDialog(
                    request = current,
                    show = showing,
                    onDismissRequest = ::onDismissRequest,
                )
            }
        }
    }

    /**
     * Only the first dismiss while showing reaches the callback. The request is kept, so Content
     * still renders the dialog with show false.
     */
    private fun onDismissRequest() {
        // The guard stops later dismissals, or confirm followed by its own dismiss, from firing
        // onDismiss twice.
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

/**
 * 弹窗中的单列数字滚轮选择器。
 */
@Composable
private fun SingleNumberPickerDialog(
    request: MiuixNumberPickerHost.Request,
    show: Boolean,
    onDismissRequest: () -> Unit,
) {
    // The selection survives recomposition for one request and restarts from selectedIndex when
    // the request changes.
    var selected by remember(request) { mutableIntStateOf(request.selectedIndex) }
    // Example: 3 labels give max 2 and range 0..2; the coercion only matters for an empty list.
    val max = (request.labels.size - 1).coerceAtLeast(0)

    OverlayDialog(
        show = show,
        title = request.title,
        onDismissRequest = onDismissRequest,
        // 我们用 remember(request) 已经重置了 selected
    ) {
        // Clamping means a selectedIndex of 5 with 3 labels shows index 2.
        LocalNumberPicker(
            value = selected.coerceIn(0, max),
            onValueChange = { selected = it },
            range = 0..max,
            label = { idx -> request.labels.getOrNull(idx) ?: "" },
            modifier = Modifier.fillMaxWidth(),
        )

        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Cancel uses the same path as an outside dismissal, so onDismiss fires.
            TextButton(
                modifier = Modifier.weight(1f),
                text = "取消",
                onClick = onDismissRequest,
            )
            // Confirm calls onConfirm with the clamped index first, then onDismissRequest, so
            // callers receive onConfirm followed by onDismiss.
            TextButton(
                modifier = Modifier.weight(1f),
                text = "确定",
                colors = ButtonDefaults.textButtonColorsPrimary(),
                onClick = {
                    request.onConfirm.onConfirm(selected.coerceIn(0, max))
                    onDismissRequest()
                },
            )
        }
    }
}
