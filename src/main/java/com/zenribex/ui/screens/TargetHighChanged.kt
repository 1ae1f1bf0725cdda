/*
 * Stores the edited high target text as typed, with no parsing or range checks.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class TargetHighChanged(
    private val targetHigh: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        targetHigh.value = v
    }
}
