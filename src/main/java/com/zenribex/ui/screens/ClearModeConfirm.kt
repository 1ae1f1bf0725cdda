/*
 * Dismisses the pending mode-switch confirmation by setting its target back to null.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearModeConfirm(
    private val modeConfirm: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        modeConfirm.value = null
    }
}
