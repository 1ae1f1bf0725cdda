/*
 * Removes the segment at idx by editing a copy of the list and assigning it back.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class BasalSegmentRemoved(
    private val basalSegments: MutableState<List<BasalSegment>>,
    private val idx: Int
) : () -> Unit {
    override fun invoke() {
        val list = basalSegments.value.toMutableList()
        // Segments after idx move down one index, and an out-of-range idx throws.
        list.removeAt(idx)
        basalSegments.value = list
    }
}
