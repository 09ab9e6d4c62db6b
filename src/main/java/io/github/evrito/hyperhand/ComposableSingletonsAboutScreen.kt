/*
 * Stores ready-made composable lambdas as fields of a single object, so each is created once and
 * the same instance can be handed to callers as slot content. Three lambdas render the same
 * trailing "GitHub" label inside a row. The fourth fills a column with one full-width row holding
 * an avatar, two stacked lines of text and an arrow pushed to the far end.
 */
package io.github.evrito.hyperhand

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

object ComposableSingletonsAboutScreenKt {
    /**
     * These three bodies are identical, but each literal is its own object, so any one can replace
     * another without changing what is drawn.
     */
    internal val githubEndTextFirst: @Composable RowScope.() -> Unit = {
        EndText("GitHub")
    }

    internal val githubEndTextSecond: @Composable RowScope.() -> Unit = {
        EndText("GitHub")
    }

    internal val githubEndTextThird: @Composable RowScope.() -> Unit = {
        EndText("GitHub")
    }

    // Developer card: avatar, name and handle, followed by a trailing arrow
    internal val developerCard: @Composable ColumnScope.() -> Unit = {
        Row(
            Modifier.fillMaxWidth()
                .padding(
                    horizontal = 18.dp,
                    vertical = 14.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar is given 56dp, and the text column starts 14dp after it, on top of the
            // row's 18dp horizontal padding.
            DeveloperAvatar(56.dp)
            Column(
                Modifier.padding(start = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The name comes from a string resource, so it follows the device locale, unlike
                // the literal handle below.
                Text(
                    text = stringResource(R.string.about_002),
                    color = MiuixTheme.colorScheme.onSurface,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The 1dp top padding keeps the handle just below the name.
                Text(
                    text = "@ExampleDev",
                    modifier = Modifier.padding(top = 1.dp),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    fontSize = 14.sp
                )
            }
            // A weight of 1 makes this spacer take all leftover width, so the arrow stays at the
            // right end whatever the text length; without it the arrow would sit right after the
            // text.
            Spacer(Modifier.weight(1.0f))
            // The escaped character is drawn at 32sp in the actions color as the trailing arrow.
            Text(
                text = "\u203a",
                color = MiuixTheme.colorScheme.onSurfaceVariantActions,
                fontSize = 32.sp
            )
        }
    }
}
