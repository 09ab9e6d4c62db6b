/*
 * Supplies a fixed card body as a ColumnScope lambda, kept in an object so the same instance is
 * reused on every call.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.evrito.hyperhand.glass.R

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object ComposableSingletonsStatusScreen {
    /**
     * The four strings are joined by plain concatenation with no separator, so any spaces or line
     * breaks must already be inside the strings themselves.
     */
    internal val cardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.sk_113) +
                stringResource(R.string.sk_114) +
                stringResource(R.string.sk_115) +
                stringResource(R.string.sk_116),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = MiuixTheme.colorScheme.onSurfaceSecondary,
            style = MiuixTheme.textStyles.body2
        )
    }
}
