/*
 * Moves the shared pan offset by each drag delta, clamped to the range 0 to maxPan.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.ranges.coerceIn

internal class DragPan(
    private val maxPan: Float,
    private val offsetX: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dg: Float) {
        change.consume()
        // For example, offset 280 plus a delta of 50 with maxPan 300 clamps to 300.
        offsetX.floatValue = (offsetX.floatValue + dg).coerceIn(0f, maxPan)
    }
}
