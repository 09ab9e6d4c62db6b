/*
 * Provides two private settings composables: a cancel/confirm button pair for a reset dialog, and
 * a number setting row that opens a picker. The buttons write to MutableState owned by the caller,
 * which is how they close the dialog and post a status message. The number row keeps its own open
 * flag, composes the picker only while that flag is true, and returns the chosen number through
 * onChange.
 */
package io.github.evrito.hyperhand

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.TextButton

/**
 * Cancel and OK buttons for the reset dialog. Both write directly to the caller's state, so the
 * dialog's visibility and status text change for the caller as well.
 */
@Composable
private fun ActionRow(model: SettingsViewModel, context: Context, showResetDialog: MutableState<Boolean>, statusMessage: MutableState<String>) {

    // Close the dialog, restore the default settings, save them and report it.
    fun resetDefaults() {
        showResetDialog.value = false
        model.resetDefaults()
        // Commit runs after the reset, so the values saved are the defaults.
        model.commit()
        statusMessage.value = context.getString(R.string.set_099)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel only hides the dialog and leaves every setting unchanged.
        TextButton(
            text = stringResource(android.R.string.cancel),
            onClick = { showResetDialog.value = false },
            modifier = Modifier.weight(1f),
        )
        TextButton(
            text = stringResource(android.R.string.ok),
            onClick = { resetDefaults() },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.textButtonColorsPrimary(),
        )
    }
}

// One setting row that opens a picker dialog.
// The label, summary, and current value are visible before the user opens the picker.
@Composable
private fun NumberRow(title: String, summary: String, unit: String, value: Float, decimals: Int, min: Float, max: Float, step: Float, enabled: Boolean = true, onChange: (Float) -> Unit) {
    // Per-row flag that controls whether this row's picker is shown.
    var open by remember { mutableStateOf(false) }
    val valueText = formatValue(value, decimals)

    HyperValueRow(title = title, summary = summary, value = valueText, unit = unit, enabled = enabled) {
        // A disabled row ignores taps, so its picker can never open.
        if (enabled) open = true
    }

    // Returning here means the option lists below are built only while the picker is showing.
    if (!open) return

    // The picker keeps the underlying numeric values so it can find
    // the current position and return a number, not the displayed text.
    // Build the possible values from the range and step.
    val values = remember(min, max, step) {
        buildOptions(min, max, step)
    }

    // Convert the values into the text shown inside the picker.
    val options = remember(values, unit, decimals) {
        values.map { option ->
            val text = formatValue(option, decimals)
            // With unit "s", the value 2.5 at one decimal reads "2.5 s". An empty unit leaves the
            // bare number.
            if (unit.isNotEmpty()) "$text $unit" else text
        }
    }

    // Find the displayed value closest to the current saved value.
    val selectedIndex = remember(values, value) {
        // Keyed on value, so reopening the picker after a change starts at the new saved value.
        nearestIndex(values, value)
    }

    // Both dismissing and selecting set open to false before anything else, so the picker always
    // closes.
    NumberPickerDialog(
        title = title,
        options = options,
        selectedIndex = selectedIndex,
        onDismiss = {
            open = false
        },
        onSelect = { selectedIndex ->
            open = false
            // Ignore invalid indexes instead of crashing.
            values.getOrNull(selectedIndex)?.let(onChange)
        },
    )
}
