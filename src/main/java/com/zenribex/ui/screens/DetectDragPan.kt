/*
 * Listens for horizontal drags and hands each drag delta to DragPan, which clamps the shared pan
 * offset to 0..maxPan.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDragPan(
    maxPan: Float,
    offsetX: MutableFloatState,
) {
    detectHorizontalDragGestures(onHorizontalDrag = DragPan(maxPan, offsetX))
}
