/*
 * Sets the shared input text to the fixed value off when invoked.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class SetInputTextOff(
    private val inputText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        inputText.value = "off"
    }
}
