package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class HideCrashLog(
    private val showCrashLog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only hides the dialog; crashLogText keeps its last loaded value.
        showCrashLog.value = false
    }
}
