package io.github.evrito.liquidglass

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis

/**
 * Clears [selfGesturing] after the next frame.
 */
private suspend fun clearSelfGesturing(selfGesturing: MutableState<Boolean>) {
    // Suspends until the next frame, so the flag stays true through that frame.
    // Keeps the flag set until one more frame has run.
    withFrameMillis { }
    selfGesturing.value = false
}
