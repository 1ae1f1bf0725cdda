/*
 * Dismisses the pending send confirmation by nulling the shared button-and-value pair.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSendConfirm(
    private val sendConfirm: MutableState<Pair<ActionButton, String>?>,
) : () -> Unit {
    override fun invoke() {
        sendConfirm.value = null
    }
}
