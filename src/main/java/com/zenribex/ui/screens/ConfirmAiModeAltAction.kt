/*
 * Requests confirmation for switching to "ai" by setting modeConfirm; appMode itself stays
 * unchanged here.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmAiModeAltAction(
    private val appMode: MutableState<String>,
    private val modeConfirm: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Already in "ai" mode, so no confirmation is raised.
        if (appMode.value != "ai") {
            modeConfirm.value = "ai"
        }
    }
}
