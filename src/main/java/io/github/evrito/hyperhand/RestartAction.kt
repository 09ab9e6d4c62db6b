/*
 * Shows a confirmation dialog where the user picks restart targets, then kills the chosen
 * processes through a root shell. RestartConfirmDialog keeps the checked scopes in remembered
 * state and hands the final set to onConfirm, which the caller is expected to pass into
 * performScopeRestart from a coroutine. That function checks for root, builds a single shell
 * command from the scope names, runs it off the main thread, and reports each stage through
 * onStatus and toasts. ScopeRow renders one tickable row, and toast is a small helper.
 */
package io.github.evrito.hyperhand

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Checkbox
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Restarts the selected scopes through a root shell, reporting progress
 * through [onStatus] and toasts.
 */
suspend fun performScopeRestart(
    context: Context,
    scopes: Set<String>,
    onStatus: (String) -> Unit,
) {
    // An empty selection, which the dialog allows, ends here with a message and no root check.
    if (scopes.isEmpty()) {
        val msg = context.getString(R.string.main_008)
        onStatus(msg)
        toast(context, msg)
        return
    }

    onStatus(context.getString(R.string.main_061))
    // The root probe runs on the IO dispatcher. Toasts and status updates stay on the caller's
    // context because they are outside the withContext blocks.
    val hasRoot = withContext(Dispatchers.IO) { RootShell.hasRoot() }
    if (!hasRoot) {
        onStatus(context.getString(R.string.main_062) + context.getString(R.string.main_063))
        toast(context, context.getString(R.string.main_064))
        return
    }

    // Only these three exact names are recognised. Any other entries in scopes have no effect.
    val sysServer = "system" in scopes
    val sysUi = "com.android.systemui" in scopes
    val home = "com.miui.home" in scopes
    // The system scope wins, so {system, com.miui.home} runs only "killall system_server". For
    // {com.android.systemui, com.miui.home}, both processes are killed, then after one second key
    // event 3 (home) is injected. A non-empty set without any known name returns silently, leaving
    // the last status as the one set above.
    val cmd = when {
        sysServer -> "killall system_server"
        sysUi && home -> "killall com.android.systemui; killall com.miui.home; sleep 1; input keyevent 3"
        sysUi -> "killall com.android.systemui; sleep 1; input keyevent 3"
        home -> "killall com.miui.home; sleep 1; input keyevent 3"
        else -> return
    }

    if (sysServer) {
        onStatus(context.getString(R.string.main_047))
        toast(context, context.getString(R.string.main_049))
    } else {
        onStatus(context.getString(R.string.main_048))
    }
    // The timeout is 15 000 ms when system_server is targeted and 25 000 ms otherwise. A null
    // result is treated as success below.
    val err = withContext(Dispatchers.IO) {
        RootShell.su(cmd, timeoutMs = if (sysServer) 15_000L else 25_000L)
    }
    if (err == null) {
        onStatus(context.getString(R.string.main_065) + context.getString(R.string.main_066))
        toast(context, context.getString(R.string.main_067))
        return
    }

    // This is reached only when su returned a non-null value, and the broadcast is skipped if
    // system_server was among the targets.
    if (!sysServer) {
        // Ask the SystemUI hook to reload its configuration; failures are ignored.
        runCatching {
            val intent = Intent("io.github.evrito.hyperhand.action.SET").apply {
                setPackage("com.android.systemui")
                putExtra("oh_tuner_action", "reload")
            }
            context.sendBroadcast(intent)
        }
    }
    onStatus(
        context.getString(R.string.main_068) + err + context.getString(R.string.main_069),
    )
    toast(context, context.getString(R.string.main_070))
}

/** Confirm dialog with a checklist of the scopes to restart. */
@Composable
fun RestartConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: (Set<String>) -> Unit,
) {
    // All three scopes start checked. Each toggle replaces the immutable set with a new one, so
    // the state write triggers recomposition.
    val selected = remember {
        mutableStateOf(setOf("system", "com.android.systemui", "com.miui.home"))
    }

    // show is fixed to true, so visibility depends entirely on whether the caller composes this
    // dialog.
    WindowDialog(
        show = true,
        title = stringResource(R.string.main_041),
        summary = stringResource(R.string.main_042),
        onDismissRequest = onDismiss,
        onDismissFinished = {},
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Tapping toggles "system": it is removed if present and added otherwise, and the same
            // pattern repeats for the other two rows.
            ScopeRow(
                label = stringResource(R.string.main_005),
                checked = "system" in selected.value,
                onClick = {
                    selected.value =
                        if ("system" in selected.value) selected.value - "system" else selected.value + "system"
                },
            )
            ScopeRow(
                label = stringResource(R.string.main_006),
                checked = "com.android.systemui" in selected.value,
                onClick = {
                    selected.value =
                        if ("com.android.systemui" in selected.value) selected.value - "com.android.systemui" else selected.value + "com.android.systemui"
                },
            )
            ScopeRow(
                label = stringResource(R.string.main_007),
                checked = "com.miui.home" in selected.value,
                onClick = {
                    selected.value =
                        if ("com.miui.home" in selected.value) selected.value - "com.miui.home" else selected.value + "com.miui.home"
                },
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                text = stringResource(android.R.string.cancel),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            )
            // Confirm passes the current set as-is, which may be empty.
            TextButton(
                text = stringResource(R.string.main_043),
                onClick = { onConfirm(selected.value) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.textButtonColorsPrimary(),
            )
        }
    }
}

/**
 * The whole row and the checkbox share one onClick, so tapping either toggles the same scope. The
 * weighted label column pushes the checkbox to the trailing edge.
 */
@Composable
private fun ScopeRow(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Checkbox, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = label,
                color = MiuixTheme.colorScheme.onSurface,
                style = MiuixTheme.textStyles.headline1,
            )
        }
        Spacer(Modifier.width(12.dp))
        Checkbox(state = ToggleableState(checked), onClick = onClick)
    }
}

/**
 * This shows a short toast. It relies on being called from the thread that performScopeRestart's
 * caller uses.
 */
private fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
