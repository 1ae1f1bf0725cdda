package com.zenribex.ui.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** `trailingIcon` of the engine dropdown's read-only text field (the chevron slot) —
 * reflects `engineExpanded`. */
internal class EngineTrailingIcon(private val engineExpanded: MutableState<Boolean>) : @Composable () -> Unit {
    /**
     * Reading engineExpanded here recomposes the chevron, so it flips whenever the menu opens or
     * closes.
     */
    @Composable
    override fun invoke() = ExposedDropdownMenuDefaults.TrailingIcon(expanded = engineExpanded.value)
}
