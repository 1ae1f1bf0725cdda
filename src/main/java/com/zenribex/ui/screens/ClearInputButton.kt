/*
 * Resets the held ActionButton state to null whenever the callback runs.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearInputButton(
    private val inputBtn: MutableState<ActionButton?>,
) : () -> Unit {
    override fun invoke() {
        inputBtn.value = null
    }
}
