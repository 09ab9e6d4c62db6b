/*
 * Provides one fixed button label as a RowScope lambda, drawn in the theme's onPrimary color so it
 * reads against a primary-colored button.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.evrito.hyperhand.glass.R

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object ComposableSingletonsHomeScreen {
    internal val buttonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.sk_079),
            color = MiuixTheme.colorScheme.onPrimary
        )
    }
}
