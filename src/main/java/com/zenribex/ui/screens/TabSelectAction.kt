package com.zenribex.ui.screens

import androidx.compose.runtime.MutableIntState

/** Click action of an [AIScreen] tab; selects the tab at [index]. */
internal class TabSelectAction(
    private val index: Int,
    private val selectedTab: MutableIntState,
) : () -> Unit {
    /**
     * Writing the shared state recomposes every title that reads it, switching the highlight.
     */
    override fun invoke() {
        selectedTab.intValue = index
    }
}
