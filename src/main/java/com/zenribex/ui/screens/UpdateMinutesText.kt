package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class UpdateInputText2(
    private val inputText2: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // This second field is kept apart from inputText and stored unchanged.
        inputText2.value = v
    }
}
