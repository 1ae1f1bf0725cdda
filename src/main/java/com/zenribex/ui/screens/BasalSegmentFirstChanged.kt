/*
 * Replaces the first field of the segment at idx with the typed text and keeps its second field.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class BasalSegmentFirstChanged(
    private val basalSegments: MutableState<List<BasalSegment>>,
    private val idx: Int
) : (String) -> Unit {
    override fun invoke(it: String) {
        // A copy is edited and assigned back, so the state gets a new value; idx must be in range.
        val list = basalSegments.value.toMutableList()
        val (_, r) = list[idx]
        list[idx] = BasalSegment(it, r)
        basalSegments.value = list
    }
}
