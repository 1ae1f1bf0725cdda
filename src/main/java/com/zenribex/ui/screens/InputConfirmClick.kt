/*
 * Confirm handler for a button's input dialog that checks the typed values and, if they build a
 * valid command, moves on to the send confirmation step.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class InputConfirmClick(
    private val btn: ActionButton,
    private val context: Context,
    private val inputText: MutableState<String>,
    private val minutesText: MutableState<String>,
    private val inputBtn: MutableState<ActionButton?>,
    private val sendConfirm: MutableState<Pair<ActionButton, String>?>
) : () -> Unit {
    override fun invoke() {
        val cmd = homeScreenBuildCommand(inputText, minutesText, btn)
        // A null command means homeScreenBuildCommand rejected the text; inputBtn is left
        // untouched so the input stays open for correction.
        if (cmd == null) {
            Toast.makeText(context, "输入无效，请检查格式和范围", Toast.LENGTH_SHORT).show()
        } else {
            // Clears the input state and hands the button plus its built command to sendConfirm
            // for the next step.
            inputBtn.value = null
            sendConfirm.value = btn to cmd
        }
    }
}
