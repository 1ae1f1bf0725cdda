/*
 * Listens for taps and passes each tap position to TapToIndex, which writes the nearest xMap
 * point's index, or -1, into tapIndex.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTapIndex(
    xMap: FloatArray,
    offsetX: MutableFloatState,
    tapIndex: MutableState<Int>,
) {
    detectTapGestures(onTap = TapToIndex(xMap, offsetX, tapIndex))
}
