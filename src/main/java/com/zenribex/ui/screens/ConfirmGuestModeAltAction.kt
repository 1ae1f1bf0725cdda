/*
 * Requests confirmation for switching to "guest" by setting modeConfirm; appMode itself stays
 * unchanged here.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmGuestModeAltAction(
    private val appMode: MutableState<String>,
    private val modeConfirm: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Already in "guest" mode, so no confirmation is raised.
        if (appMode.value != "guest") {
            modeConfirm.value = "guest"
        }
    }
}
