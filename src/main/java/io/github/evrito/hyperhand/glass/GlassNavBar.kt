/*
 * Builds the app's bottom navigation: three localized tabs with icons, and a liquid-glass bar
 * wrapped in a Miuix theme made from one accent color and light or dark mode. Light or dark mode
 * defaults to the system night flag in the current configuration. The bar gets the selected index,
 * the click callback and the backdrop unchanged, so the caller keeps the selection state and
 * updates it from onItemClick.
 */
package io.github.evrito.hyperhand.glass

import android.content.res.Configuration
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.evrito.hyperhand.R
import io.github.evrito.liquidglass.IosLiquidGlassNavigationBar

import top.yukonga.miuix.kmp.basic.NavigationItem
import top.yukonga.miuix.kmp.blur.Backdrop
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Home
import top.yukonga.miuix.kmp.icon.extended.Info
import top.yukonga.miuix.kmp.icon.extended.Settings
import top.yukonga.miuix.kmp.theme.Colors
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 上方留白, 给底栏上方的过冲留出空间. */
private val OverhangRoom = 14.dp

/** 页面可用的三档 tab(概览 / 设置 / 关于). */
@Composable
fun rememberHyperNavItems(): List<NavigationItem> = listOf(
    NavigationItem(stringResource(R.string.tab_overview), MiuixIcons.Home),
    NavigationItem(stringResource(R.string.tab_settings), MiuixIcons.Settings),
    NavigationItem(stringResource(R.string.tab_about), MiuixIcons.Info),
)

/**
 * 液态玻璃底栏:
 * - 控件图以 [backdrop] 为源.
 * - 选中位置由 [position] 给, 点 tab 由 onItemClick 回调.
 * - 整体主题色取 [accent](缺省 #3482FF), 深浅取 [isDark].
 */
@Composable
fun HyperGlassNavBar(
    items: List<NavigationItem>,
    selectedIndex: Int,
    onItemClick: (Int) -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    position: () -> Float? = { null },
    bottomPadding: Dp? = null,
    accent: Color? = null,
    isDark: Boolean = isNight(),
) {
    // A null accent falls back to the fixed blue, so the bar always has a theme color.
    val c = accent ?: Color(0xFF3482FF)
    // The whole scheme comes from this one color; an explicit isDark = false gives a light bar
    // even when the system is in night mode.
    val scheme: Colors = if (isDark) darkColorScheme(c) else lightColorScheme(c)
    // The theme wraps only the bar, so the rest of the screen keeps its own theme.
    MiuixTheme(scheme) {
        // The caller's modifier gets 14.dp of top padding added for the overhang. The position
        // lambda is read here, and by default it returns null.
        IosLiquidGlassNavigationBar(
            items = items,
            selectedIndex = selectedIndex,
            onItemClick = onItemClick,
            backdrop = backdrop,
            modifier = modifier.padding(top = OverhangRoom),
            position = position(),
            bottomPadding = bottomPadding,
        )
    }
}

/** 从系统 uiMode 决议深浅. */
@Composable
private fun isNight(): Boolean =
    (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
