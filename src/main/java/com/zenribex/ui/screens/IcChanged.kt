/*
 * Writes each edited ic string into its state as typed, with no parsing.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class IcChanged(
    private val ic: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        ic.value = v
    }
}
