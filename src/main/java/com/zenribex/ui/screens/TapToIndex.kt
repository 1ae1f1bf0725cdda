package com.zenribex.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs

internal class TapToIndex(
    private val xMap: FloatArray,
    private val offsetX: MutableFloatState,
    private val tapIndex: MutableState<Int>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Shifts view x into content space, which the chart draws translated right by the pan
        // offset: with a pan offset of 200 and a tap at 250, the point matched is at 50.
        val touchX = offset.x - offsetX.floatValue
        // Stays -1 when xMap is empty, so the selection is cleared.
        var best = -1
        var bestDist = Float.MAX_VALUE
        xMap.forEachIndexed { i, x ->
            val d = abs(x - touchX)
            // Strict < keeps the first of two equally distant points.
            if (d < bestDist) { bestDist = d; best = i }
        }
        // Tapping the already selected point clears the selection.
        tapIndex.value = if (best >= 0 && tapIndex.value == best) -1 else best
    }
}
