/*
 * Writes each new text-field value straight into the shared input text state.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class UpdateInputText(
    private val inputText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        inputText.value = v
    }
}
