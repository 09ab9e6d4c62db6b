/*
 * Holds a shared composable row content for an edit-rule button. It is one text label in the
 * theme's onPrimary color, so it reads clearly on a primary-colored button.
 */
@file:Suppress("ktlint:standard:filename")

package io.github.evrito.hyperhand.smartkey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.evrito.hyperhand.glass.R
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal val editRuleButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.sk_138),
        color = MiuixTheme.colorScheme.onPrimary,
    )
}
