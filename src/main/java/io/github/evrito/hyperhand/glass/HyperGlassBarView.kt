/*
 * Hosts a Compose liquid-glass navigation bar inside the View hierarchy. The host drives it
 * through setters that write Compose state fields, and Content reads those fields, so each write
 * recomposes the bar. Content-layer scroll events are throttled through Choreographer into
 * redrawTick increments, which the bar receives as its redraw signal. A tab tap sets currentIndex
 * inside the bar first and then notifies the listener. The refraction source comes from the
 * ViewBackdrop that setBackdropSource configures.
 */
package io.github.evrito.hyperhand.glass

import android.content.Context
import android.content.res.Configuration
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View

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

import io.github.evrito.liquidglass.IosLiquidGlassNavigationBar

import top.yukonga.miuix.kmp.basic.NavigationItem
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Home
import top.yukonga.miuix.kmp.icon.extended.Info
import top.yukonga.miuix.kmp.icon.extended.Settings
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

/**
 * 主页的液态玻璃底栏，以 [AbstractComposeView] 嵌入 View 体系。
 *
 * 选中态由底栏自己持有，[select] 只改这里。
 */
class HyperGlassBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AbstractComposeView(context, attrs) {

    private var items: List<NavigationItem> by mutableStateOf(defaultItems())
    private var currentIndex by mutableIntStateOf(0)

    /** Pager 跟手连续位置；null 时按选中项显示。 */
    private var pagePosition: Float? by mutableStateOf(null)

    /** 容器内容层的截取源，作为底栏的折射来源。 */
    private val backdrop = ViewBackdrop()
    /**
     * Seeded from the configuration's night-mode bits at construction; later changes arrive only
     * through setDarkMode.
     */
    private var dark: Boolean by mutableStateOf(isNightMode())
    private var accent: Int? by mutableStateOf(null)

    // 滚动取帧节流：一帧最多请一次重组，且两次之间至少间隔 16ms。
    private var redrawScheduled = false
    /**
     * Uptime in ms of the last accepted tick; starting at 0 lets the first callback pass the 16ms
     * check.
     */
    private var lastTickAt = 0L
    /**
     * Kept as a plain state object so Content can read intValue directly; each increment yields a
     * new redrawSignal value.
     */
    private val redrawTick = mutableIntStateOf(0)
    private var listener: OnTabSelected? = null

    init {
        // The composition survives detach and reattach and is disposed only when the view tree's
        // lifecycle is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    /** 内容层滚动时调用：帧对齐，且至少间隔 16ms。 */
    fun onContentScrolled() {
        // Collapses any number of scroll calls within one frame into a single pending callback.
        if (redrawScheduled) return
        redrawScheduled = true
        Choreographer.getInstance().postFrameCallback {
            // Cleared before the interval check so the re-post below is not blocked by its own
            // guard.
            redrawScheduled = false
            val now = SystemClock.uptimeMillis()
            // At 120Hz, frames are about 8ms apart, so roughly every other frame is skipped and
            // the bar redraws at about 60Hz at most. A skipped frame asks for the next one, so the
            // last scroll still gets its redraw.
            if (now - lastTickAt < 16L) { onContentScrolled(); return@postFrameCallback }
            lastTickAt = now
            // With callbacks at 0, 8 and 16ms after the last tick, 8 is rejected (8 < 16) and
            // re-posted, and 16 is accepted.
            redrawTick.intValue = redrawTick.intValue + 1
        }
    }

    /** 页面切换时调用：清除跟手位置并设定选中。 */
    fun select(index: Int, animate: Boolean) {
        // With pagePosition null, the bar shows currentIndex rather than a drag position.
        pagePosition = null
        currentIndex = index
    }

    /** 直接设定选中并清除跟手位置。 */
    fun setSelectedImmediate(index: Int) {
        pagePosition = null
        currentIndex = index
    }

    /** Pager 跟手：传入连续页位置（index + 偏移）。 */
    fun setPagePosition(position: Float) {
        if (pagePosition != position) pagePosition = position
    }

    /** 清除跟手位置。 */
    fun clearPagePosition() {
        if (pagePosition != null) pagePosition = null
    }

    fun setSelectedIndex(index: Int) {
        currentIndex = index
    }

    /**
     * The listener fires only from taps inside the bar; select and setSelectedIndex do not call
     * it.
     */
    fun setOnTabSelected(l: OnTabSelected?) {
        listener = l
    }

    /**
     * The source is captured as the refraction image, and fallbackColor fills the sample area
     * wherever the capture leaves it uncovered.
     */
    fun setBackdropSource(source: View?, fallbackColor: Int) {
        backdrop.source = source
        backdrop.fallbackColor = fallbackColor
    }

    fun setAccentColor(argb: Int) {
        accent = argb
    }

    fun setDarkMode(isDark: Boolean) {
        dark = isDark
    }

    @Composable
    override fun Content() {
        val currentItems = items
        val isDark = dark
        val accentColor = accent
        // Reading intValue here subscribes this composition to redrawTick, so each throttled tick
        // recomposes the bar.
        val ticker = redrawTick.intValue // 读取以订阅重绘节拍，并传给底栏
        // The accent defaults to the fixed blue when unset, for both dark and light schemes.
        MiuixTheme(
            colors = if (isDark) darkColorScheme(accentColor?.let { Color(it) } ?: Color(0xFF3482FF))
            else lightColorScheme(accentColor?.let { Color(it) } ?: Color(0xFF3482FF)),
        ) {
            // Keyed on the list, so the same instance is passed through until items is replaced.
            val displayItems = remember(currentItems) { currentItems }
            IosLiquidGlassNavigationBar(
                items = displayItems,
                selectedIndex = currentIndex,
                onItemClick = remember(this) {
                    { index: Int ->
                        currentIndex = index
                        // currentIndex is already updated, so the selection shows even when no
                        // listener is set.
                        listener?.onSelected(index)
                    }
                },
                modifier = Modifier.padding(top = OverhangRoom),
                position = pagePosition,
                backdrop = backdrop,
                bottomPadding = BottomGap,
                redrawSignal = ticker,
            )
        }
    }

    private fun isNightMode(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    fun interface OnTabSelected {
        fun onSelected(index: Int)
    }

    private companion object {
        /** 底栏与屏幕底部的间距（7dp）。 */
        val BottomGap = 7.dp
        /** 顶部为药丸/气泡上浮预留的空间（14dp）。 */
        val OverhangRoom = 14.dp

        /**
         * Item order fixes the indices reported to the listener: 0, 1 and 2.
         */
        fun defaultItems(): List<NavigationItem> = listOf(
            NavigationItem("概览", MiuixIcons.Home),
            NavigationItem("设置", MiuixIcons.Settings),
            NavigationItem("关于", MiuixIcons.Info),
        )
    }
}
