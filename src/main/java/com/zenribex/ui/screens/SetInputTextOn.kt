/*
 * Sets the shared input text to the fixed value on when invoked.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class SetInputTextOn(
    private val inputText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        inputText.value = "on"
    }
}
