/*
 * Launches tap detection and drag panning as two child coroutines, so both detectors run at once
 * on the same pointer input; taps write tapIndex from xMap and offsetX, and drags update offsetX
 * using maxPan.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles taps and pans on the trend chart side by side.
 */
internal suspend fun CoroutineScope.handleTrendPointer(
    pointerScope: PointerInputScope,
    xMap: FloatArray,
    offsetX: MutableFloatState,
    tapIndex: MutableState<Int>,
    maxPan: Float,
) {
    launch { pointerScope.detectTapIndex(xMap, offsetX, tapIndex) }
    launch { pointerScope.detectDragPan(maxPan, offsetX) }
}
