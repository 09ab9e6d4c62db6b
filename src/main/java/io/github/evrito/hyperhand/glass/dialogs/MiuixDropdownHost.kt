/*
 * Hosts a Miuix dropdown popup over other views and reports the user's choice back through small
 * callback interfaces. The host keeps the pending request, the visibility flag and the theme flag
 * in Compose state, so changing them from show, hide or setDarkMode recomposes Content. A
 * dismissal from inside the popup first clears showing and calls the caller's OnDismiss. The
 * request is dropped only after the popup reports its dismiss has finished. hide() clears both
 * flags at once and never calls OnDismiss.
 */
package io.github.evrito.hyperhand.glass.dialogs

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.IntOffset
import top.yukonga.miuix.kmp.basic.DropdownDefaults
import top.yukonga.miuix.kmp.basic.DropdownEntry
import top.yukonga.miuix.kmp.basic.DropdownItem
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.popup.OverlayDropdownPopup
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

/**
 * Compose view that shows a Miuix `OverlayDropdownPopup` anchored at a given
 * rectangle. Touches pass through while no popup is showing.
 */
class MiuixDropdownHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AbstractComposeView(context, attrs) {

    /**
     * Kept after showing turns false until onDismissFinished runs, so Content can keep composing
     * the popup while it closes.
     */
    private var request by mutableStateOf<Request?>(null)
    private var showing by mutableStateOf(false)
    /**
     * Seeded from the night bit of the current configuration; afterwards only setDarkMode changes
     * it.
     */
    private var dark by mutableStateOf(isNightMode())

    init {
        // Composition is torn down when the view tree's lifecycle owner is destroyed, not merely
        // when the view is detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    fun interface OnSelected {
        fun onSelected(index: Int)
    }

    fun interface OnDismiss {
        fun onDismiss()
    }

    /**
     * Anchor values are pixels relative to this view. maxHeightPx is converted to dp in Content.
     * Calling show again replaces the previous request.
     */
    fun show(
        items: List<String>,
        summaries: List<String>?,
        selectedIndex: Int,
        anchorLeft: Int,
        anchorTop: Int,
        anchorWidth: Int,
        anchorHeight: Int,
        maxHeightPx: Int,
        onSelected: OnSelected,
        onDismiss: OnDismiss,
    ) {
        request = Request(
            items = items,
            summaries = summaries,
            selectedIndex = selectedIndex,
            anchorLeft = anchorLeft,
            anchorTop = anchorTop,
            anchorWidth = anchorWidth,
            anchorHeight = anchorHeight,
            maxHeightPx = maxHeightPx,
            onSelected = onSelected,
            onDismiss = onDismiss,
        )
        showing = true
    }

    fun isShowing(): Boolean = showing

    fun hide() {
        showing = false
        request = null
    }

    fun setDarkMode(isDark: Boolean) {
        dark = isDark
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Returning false marks the event unhandled, so it reaches whatever lies beneath this
        // view.
        if (!showing) return false
        return super.dispatchTouchEvent(event)
    }

    @Composable
    override fun Content() {
        MiuixTheme(colors = if (dark) darkColorScheme() else lightColorScheme()) {
            Scaffold(
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) {
                // Without a request nothing is composed, leaving only the transparent scaffold.
                val currentRequest = request ?: return@Scaffold
                val density = LocalDensity.current
                Box(Modifier.fillMaxSize()) {
                    // An empty box placed and sized like the anchor hosts the popup. For example,
                    // an anchorWidth of 300 px at density 2.0 becomes 150.dp.
                    Box(
                        Modifier
                            .offset { IntOffset(currentRequest.anchorLeft, currentRequest.anchorTop) }
                            .size(
                                width = with(density) { currentRequest.anchorWidth.toDp() },
                                height = with(density) { currentRequest.anchorHeight.toDp() },
                            ),
                    ) {
                        // Keyed on the data-class request, so the entry list is rebuilt only when
                        // a field or callback differs. With selectedIndex 2, only the third item
                        // is marked selected. If summaries is shorter than items, getOrNull gives
                        // the extra items a null summary.
                        val dropdownEntry = remember(currentRequest) {
                            DropdownEntry(
                                items = currentRequest.items.mapIndexed { i, text ->
                                    DropdownItem(
                                        text = text,
                                        selected = i == currentRequest.selectedIndex,
                                        onSelected = { currentRequest.onSelected.onSelected(i) },
                                        summary = currentRequest.summaries?.getOrNull(i),
                                    )
                                },
                            )
                        }
                        // Reading showing here subscribes this scope, so hide() or a dismiss
                        // recomposes it with false.
                        val isPopupVisible = showing
                        val onDismiss: () -> Unit = { onPopupDismissed() }
                        val onDismissFinished: () -> Unit = { request = null }
                        OverlayDropdownPopup(
                            dropdownEntry,
                            isPopupVisible,
                            onDismiss,
                            onDismissFinished,
                            with(density) { currentRequest.maxHeightPx.toDp() },
                            DropdownDefaults.dropdownColors(),
                            true,
                            true,
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns early when showing is already false, so OnDismiss fires at most once per shown popup
     * and not at all after hide(). The request is still set at this point, because
     * onDismissFinished clears it later.
     */
    private fun onPopupDismissed() {
        if (!showing) return
        showing = false
        request?.onDismiss?.onDismiss()
    }

    /**
     * Masks uiMode down to its night bits before comparing, ignoring the other mode flags.
     */
    private fun isNightMode(): Boolean {
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    private data class Request(
        val items: List<String>,
        val summaries: List<String>?,
        val selectedIndex: Int,
        val anchorLeft: Int,
        val anchorTop: Int,
        val anchorWidth: Int,
        val anchorHeight: Int,
        val maxHeightPx: Int,
        val onSelected: OnSelected,
        val onDismiss: OnDismiss,
    )
}
