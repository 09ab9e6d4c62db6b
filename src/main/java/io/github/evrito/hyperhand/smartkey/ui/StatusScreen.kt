/*
 * Renders a read-only status panel for a ModuleStatus: one card of labelled rows covering hook
 * activity, install flags, last hook report, last config sync and rule count, plus a help card
 * only while the hook is inactive. Every row goes through StatusRow, which decides by value length
 * how the value is laid out, and boolText turns flags into localized text.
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
import io.github.evrito.hyperhand.smartkey.data.ModuleStatus

import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

@Composable
fun ColumnScope.StatusScreenContent(status: ModuleStatus) {
    SmallTitle(stringResource(R.string.sk_104))
    Card(Modifier.fillMaxWidth(), pressFeedbackType = PressFeedbackType.None) {
        val activeStr = if (status.hookActive) stringResource(R.string.sk_105) else stringResource(R.string.sk_106)
        // The same hookActive flag drives both the text and the color, so an active hook shows in
        // the primary color and an inactive one in the error color.
        StatusRow("system_server Hook", activeStr, status.hookActive)
        StatusRow(
            stringResource(R.string.sk_107),
            boolText(status.lsposedInstalled),
            status.lsposedInstalled,
        )
        StatusRow(
            stringResource(R.string.sk_108),
            boolText(status.moduleInstalled),
            status.moduleInstalled,
        )
        // Passing null for ok gives these informational rows the neutral secondary color when
        // short.
        StatusRow(stringResource(R.string.sk_109), status.lastHookReport, null)
        StatusRow(stringResource(R.string.sk_110), status.lastConfigSync, null)
        StatusRow(stringResource(R.string.sk_111), status.ruleCount.toString(), null)
    }
    if (!status.hookActive) {
        CardGap()
        SmallTitle(stringResource(R.string.sk_112))
        Card(Modifier.fillMaxWidth(), pressFeedbackType = PressFeedbackType.None) {
            // The four strings are joined with no separator, so their line breaks are inside them.
            Text(
                text = stringResource(R.string.sk_113) +
                    stringResource(R.string.sk_114) +
                    stringResource(R.string.sk_115) +
                    stringResource(R.string.sk_116),
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                color = MiuixTheme.colorScheme.onSurfaceSecondary,
                style = MiuixTheme.textStyles.body2,
            )
        }
    }
}

// Long values go into the summary line; short ones are shown on the right, colored by state.
@Composable
private fun StatusRow(title: String, value: String, ok: Boolean?) {
    // The threshold is ten characters: a 10-character value goes on the right with no summary,
    // while an 11-character value becomes the summary with no end action, so a value never appears
    // in both places.
    BasicComponent(
        title = title,
        summary = value.takeIf { it.length > 10 },
        endActions = if (value.length <= 10) {
            {
                Text(
                    value,
                    style = MiuixTheme.textStyles.body2,
                    color = when (ok) {
                        true -> MiuixTheme.colorScheme.primary
                        false -> MiuixTheme.colorScheme.error
                        null -> MiuixTheme.colorScheme.onSurfaceSecondary
                    },
                )
            }
        } else null,
    )
}

/**
 * Marked Composable because stringResource can only be called during composition.
 */
@Composable
private fun boolText(value: Boolean): String = if (value) stringResource(R.string.sk_117) else stringResource(R.string.sk_118)
