/*
 * Keeps shared fixed composable lambdas: empty slots for row content and plain content, and a back
 * icon.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.evrito.hyperhand.glass.R

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object ComposableSingletonsUiHelpers {
    // Empty row content slot
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {}

    // Empty content slot
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Draws the Back icon with a string resource as its content description, so accessibility
     * services can announce it, and tints it with the theme's onSurface color.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            MiuixIcons.Back,
            stringResource(R.string.sk_back),
            tint = MiuixTheme.colorScheme.onSurface
        )
    }
}
