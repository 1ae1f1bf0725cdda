/*
 * Writes each edited isf string into its state as typed, with no parsing.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class IsfChanged(
    private val isf: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        isf.value = v
    }
}
