/*
 * Dismiss handler that closes the sport-stop confirmation without sending anything.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

class SportStopDismiss(
    private val sportConfirmStop: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        sportConfirmStop.value = false
    }
}
