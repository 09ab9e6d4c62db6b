/*
 * Backs a settings screen with a dialog, numeric option helpers and a rule summary. The dialog
 * shows a wheel of labels and reports the chosen index only when OK is pressed. The helpers turn a
 * min/max/step range into discrete options, find the option nearest a stored value, and format
 * values for display. The summary reads the saved rules and reports how many are enabled.
 */
package io.github.evrito.hyperhand

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import kotlin.collections.count
import top.yukonga.miuix.kmp.basic.NumberPicker
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.window.WindowDialog
import java.util.Locale

@Composable
private fun NumberPickerDialog(
    title: String,
    labels: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // With an empty label list maxIndex stays 0, so the range 0..0 is still valid and getOrElse
    // shows an empty label.
    val maxIndex = (labels.size - 1).coerceAtLeast(0)
    // The pending choice survives recomposition and is only committed by OK. An out-of-range
    // initialIndex is clamped, so 7 with three labels becomes 2.
    val selected = remember { mutableIntStateOf(initialIndex.coerceIn(0, maxIndex)) }
    WindowDialog(
        show = true,
        title = title,
        onDismissRequest = onDismiss,
        onDismissFinished = {},
    ) {
        NumberPicker(
            value = selected.intValue,
            onValueChange = { selected.intValue = it },
            range = 0..maxIndex,
            label = { labels.getOrElse(it) { "" } },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                text = stringResource(android.R.string.cancel),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                text = stringResource(android.R.string.ok),
                onClick = { onConfirm(selected.intValue) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

private fun formatValue(v: Float, decimals: Int): String =
    if (decimals <= 0) Math.round(v).toString() else "%.${decimals}f".format(Locale.US, v)

private fun buildOptions(min: Float, max: Float, step: Float): List<Float> {
    if (step <= 0f || max < min) return listOf(min)
    // At most 512 options are offered
    val count = Math.min(512, Math.round((max - min) / step) + 1)
    // The last option is capped at max when the step overshoots. For example, 0..1 with step 0.4
    // gives 0, 0.4, 0.8 and 1.2, which is capped to 1.
    return List(count) { i -> min + i * step }.map { Math.min(max, it) }
}

private fun nearestIndex(options: List<Float>, value: Float): Int =
    options.indices.minByOrNull { kotlin.math.abs(options[it] - value) } ?: 0

private fun smartKeySummaryText(context: Context): String {
    // Any failure while loading rules shows set_098 instead of throwing.
    return try {
        val rules = RuleRepository(context).loadRules()
        val enabled = rules.count { it.enabled }
        when {
            rules.isEmpty() -> context.getString(R.string.set_097)
            // When every rule is enabled, only the total is shown. Otherwise the second plural
            // also receives the enabled count, and the plural form is still chosen by the total.
            enabled == rules.size -> context.resources.getQuantityString(
                R.plurals.set_rules_count,
                rules.size,
                rules.size,
            )
            else -> context.resources.getQuantityString(
                R.plurals.set_rules_count_enabled,
                rules.size,
                rules.size,
                enabled,
            )
        }
    } catch (_: Throwable) {
        context.getString(R.string.set_098)
    }
}
