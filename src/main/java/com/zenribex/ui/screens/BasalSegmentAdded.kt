/*
 * Appends a new basal segment with both fields empty by assigning a new, longer list to the state.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class BasalSegmentAdded(
    private val basalSegments: MutableState<List<BasalSegment>>
) : () -> Unit {
    override fun invoke() {
        basalSegments.value = basalSegments.value + BasalSegment("", "")
    }
}
