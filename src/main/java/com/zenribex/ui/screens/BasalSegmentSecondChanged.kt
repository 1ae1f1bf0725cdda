/*
 * Replaces the second field of the segment at idx with the typed text and keeps its first field.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class BasalSegmentSecondChanged(
    private val basalSegments: MutableState<List<BasalSegment>>,
    private val idx: Int
) : (String) -> Unit {
    override fun invoke(it: String) {
        // A copy is edited and assigned back, so the state gets a new value; idx must be in range.
        val list = basalSegments.value.toMutableList()
        val (t, _) = list[idx]
        list[idx] = BasalSegment(t, it)
        basalSegments.value = list
    }
}
