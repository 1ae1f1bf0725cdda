/*
 * Confirm handler that starts sport mode: it closes the start confirmation, then sends a temporary
 * target and a temporary basal command together. SportStartResult applies the outcome to the
 * shared sport state.
 */
package com.zenribex.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class SportStartClick(
    private val sportConfirmStart: MutableState<Boolean>,
    private val context: Context,
    private val sportActive: MutableState<Boolean>,
    private val sportEndTs: MutableLongState,
    private val sportRetryCmd: MutableState<String?>,
    private val sportSending: MutableState<Boolean>,
    private val boundUserId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        sportConfirmStart.value = false
        // These two strings form the whole start batch; SportStopClick sends a cancel command for
        // each of them.
        val cmds = listOf("V6_TEMP_TARGET 8.0 120", "V6_TEMP_BASAL 0 120")
        homeScreenSendSportCommands(sportSending, context, boundUserId, cmds, SportStartResult(context, sportActive, sportEndTs, sportRetryCmd))
    }
}
