/*
 * Resends one previously failed sport command on its own, reporting the outcome through
 * RetryResult instead of the start or stop result handlers.
 */
package com.zenribex.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

class RetryClick(
    private val cmd: String,
    private val sportRetryCmd: MutableState<String?>,
    private val context: Context,
    private val sportSending: MutableState<Boolean>,
    private val boundUserId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Cleared before sending, so a retry that fails again leaves nothing pending.
        sportRetryCmd.value = null
        homeScreenSendSportCommands(sportSending, context, boundUserId, listOf(cmd), RetryResult(context, cmd))
    }
}
