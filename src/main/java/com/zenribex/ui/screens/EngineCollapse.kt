package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

/** `onDismissRequest` of the engine dropdown menu — collapses `engineExpanded`. */
internal class EngineCollapse(private val engineExpanded: MutableState<Boolean>) : () -> Unit {
    /**
     * Only the expanded flag changes; the current engine selection stays untouched.
     */
    override fun invoke() {
        engineExpanded.value = false
    }
}
