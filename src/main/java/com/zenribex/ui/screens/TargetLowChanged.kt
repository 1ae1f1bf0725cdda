/*
 * Stores the edited low target text as typed, with no parsing or range checks.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class TargetLowChanged(
    private val targetLow: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        targetLow.value = v
    }
}
