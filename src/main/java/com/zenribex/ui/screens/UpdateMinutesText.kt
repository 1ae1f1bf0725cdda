package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class UpdateMinutesText(
    private val minutesText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // The minutes field is kept apart from inputText and stored unchanged.
        minutesText.value = v
    }
}
