package io.github.evrito.liquidglass

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis

private suspend fun clearSelfGesturing(selfGesturing: MutableState<Boolean>) {
    // Keeps the flag set until one more frame has run.
    withFrameMillis { }
    selfGesturing.value = false
}
