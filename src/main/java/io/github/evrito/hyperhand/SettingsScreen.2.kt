/*
 * Two private composables supply pieces of a settings screen. The card content drives both a
 * switch and a revealed navigation row from the same switchState through isExpanded, so the two
 * stay in step. Switch taps are handled asynchronously by handing switchState and hooking to
 * applySwitchChange in the caller's coroutine scope. The button block stacks two full-width
 * buttons: one writes to setDisabledByApplock, and the other runs onAppLockClicked and is gated on
 * setDisabled.
 */
package io.github.evrito.hyperhand

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Switch row whose enabled state reveals a navigation row below it.
@Composable
private fun ColumnScope.hyperCardContent(
    scope: CoroutineScope,
    context: Context,
    switchState: MutableState<Boolean>,
    hooking: MutableState<Boolean>,
    onOpenNotes: () -> Unit,
    noteSubtitle: MutableState<String>,
) {
    // The switch never flips itself: checked is read from switchState, so it moves only when that
    // state changes.
    HyperSwitchRow(
        label = stringResource(R.string.set_002),
        subtitle = stringResource(R.string.set_003),
        checked = isExpanded(switchState),
        onCheckedChange = { next ->
            scope.launch {
                // Launched in the caller's scope, so the callback returns at once and the change
                // runs as a coroutine.
                applySwitchChange(next, context, switchState, hooking)
            }
        },
    )
    // Shares isExpanded(switchState) with the switch. The enter and exit springs match, with top
    // alignment so the row grows downward, and fades of 160 ms in and 120 ms out.
    AnimatedVisibility(
        visible = isExpanded(switchState),
        enter = expandVertically(
            animationSpec = spring(
                dampingRatio = 0.9f,
                stiffness = 420f,
            ),
            expandFrom = Alignment.Top,
        ) + fadeIn(animationSpec = tween(durationMillis = 160)),
        exit = shrinkVertically(
            animationSpec = spring(
                dampingRatio = 0.9f,
                stiffness = 420f,
            ),
            shrinkTowards = Alignment.Top,
        ) + fadeOut(animationSpec = tween(durationMillis = 120)),
    ) {
        Column {
            // The subtitle is derived from noteSubtitle on each recomposition.
            HyperNavRow(
                title = stringResource(R.string.set_004),
                subtitle = navSubtitle(noteSubtitle),
                onClick = onOpenNotes,
            )
        }
    }
}

@Composable
private fun LazyItemScope.settingsButtons(
    onAppLockClicked: () -> Unit,
    setDisabledByApplock: MutableState<Boolean>,
    setDisabled: MutableState<Boolean>,
) {
    Spacer(modifier = Modifier.height(20.dp))
    // The click only ever sets the flag to true; nothing here clears it.
    HyperSecondaryButton(
        text = stringResource(R.string.set_090),
        onClick = { setDisabledByApplock.value = true },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Stays disabled for as long as isLocked(setDisabled) returns true.
    HyperSecondaryButton(
        text = stringResource(R.string.set_091),
        onClick = onAppLockClicked,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = !isLocked(setDisabled),
    )
}
