/*
 * Confirm handler that ends sport mode: it closes the stop confirmation and sends cancel commands
 * for the temporary target and basal. SportStopResult applies the outcome to the shared sport
 * state.
 */
package com.zenribex.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class SportStopClick(
    private val sportConfirmStop: MutableState<Boolean>,
    private val context: Context,
    private val sportActive: MutableState<Boolean>,
    private val sportEndTs: MutableLongState,
    private val sportRetryCmd: MutableState<String?>,
    private val sportSending: MutableState<Boolean>,
    private val boundUserId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        sportConfirmStop.value = false
        // One cancel per command that SportStartClick sends.
        val cmds = listOf("V6_CANCEL TEMP_TARGET", "V6_CANCEL BASAL")
        homeScreenSendSportCommands(sportSending, context, boundUserId, cmds, SportStopResult(context, sportActive, sportEndTs, sportRetryCmd))
    }
}
