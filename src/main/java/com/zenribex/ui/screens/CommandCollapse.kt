/*
 * Closes the command-type dropdown menu on dismissal by setting its shared expanded flag false.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

/** Command-type dropdown's `onDismissRequest` — collapses `cmdExpanded`. */
internal class CommandCollapse(private val cmdExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        cmdExpanded.value = false
    }
}
