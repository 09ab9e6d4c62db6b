/*
 * Holds fixed composable lambdas for an app picker list: an empty search bar slot, three group
 * header items and one note item. Each lambda is built once as a property of the object, so
 * callers pass the same instance every time rather than creating a new one. The headers all hand a
 * resolved string resource to SkListGroupTitle.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.evrito.hyperhand.glass.R

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object ComposableSingletonsAppPickerScreen {
    // Empty content slot for the search bar
    internal val searchBarContent: @Composable ColumnScope.() -> Unit = {}

    /**
     * Each header resolves its string while it composes, so the text follows the current
     * resources.
     */
    internal val groupTitle121Item: @Composable LazyItemScope.() -> Unit = {
        SkListGroupTitle(stringResource(R.string.sk_121))
    }

    internal val groupTitle122Item: @Composable LazyItemScope.() -> Unit = {
        SkListGroupTitle(stringResource(R.string.sk_122))
    }

    internal val groupTitle123Item: @Composable LazyItemScope.() -> Unit = {
        SkListGroupTitle(stringResource(R.string.sk_123))
    }

    /**
     * Unlike the headers, the note draws Text directly, full width with 16 dp padding on every
     * side, in the secondary surface color and body2 style.
     */
    internal val note124Item: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.sk_124),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = MiuixTheme.colorScheme.onSurfaceSecondary,
            style = MiuixTheme.textStyles.body2
        )
    }
}
