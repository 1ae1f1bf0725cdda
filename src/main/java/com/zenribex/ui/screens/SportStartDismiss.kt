/*
 * Dismiss handler that closes the sport-start confirmation without sending anything.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

class SportStartDismiss(
    private val sportConfirmStart: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        sportConfirmStart.value = false
    }
}
