package com.zenribex.ui.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Command-type dropdown's `trailingIcon` (the chevron slot inside its read-only text
 * field) — reflects `cmdExpanded`. */
internal class CommandTrailingIcon(private val cmdExpanded: MutableState<Boolean>) : @Composable () -> Unit {
    /**
     * Reading cmdExpanded here recomposes the chevron, so it flips whenever the menu opens or
     * closes.
     */
    @Composable
    override fun invoke() = ExposedDropdownMenuDefaults.TrailingIcon(expanded = cmdExpanded.value)
}
