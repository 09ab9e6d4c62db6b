package io.github.evrito.liquidglass

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

/**
 * [FlowCollector] that synchronizes [DampedDragAnimation] and the current index with external
 * index changes. Changes made locally are ignored; otherwise it animates toward the target index.
 */
internal class DragCollector(
    private val dampedDrag: DampedDragAnimation,
    private val currentIndex: MutableIntState,
) : FlowCollector<Triple<Float?, Int, Boolean>> {
    override suspend fun emit(value: Triple<Float?, Int, Boolean>) {
        val (forcedTarget, targetIndex, isLocallyChanged) = value
        // Local changes are skipped so this collector does not restart an animation the local
        // gesture already drives.
        if (isLocallyChanged) return

        // A forced target snaps at once and returns early, leaving currentIndex unchanged.
        if (forcedTarget != null) {
            dampedDrag.snapToValue(forcedTarget)
            return
        }
        if (currentIndex.intValue != targetIndex) {
            currentIndex.intValue = targetIndex
        }
        // Animate only when the drag is externally driven or aims elsewhere, and is not already at the target.
        if (dampedDrag.isExternallyDriven || dampedDrag.targetValue != targetIndex.toFloat()) {
            val target = targetIndex.toFloat()
            // The 0.01 tolerance skips a redundant animation when the value already sits at the
            // target, e.g. 2.005 against 2.
            if (abs(dampedDrag.value - target) > 0.01f) dampedDrag.animateToValue(target)
        }
    }
}
