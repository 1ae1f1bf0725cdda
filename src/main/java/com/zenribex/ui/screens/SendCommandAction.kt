/*
 * Sends one command for the bound user on a background thread and sets sending to true first; when
 * the call finishes it resets sending, clears the confirmation and shows a toast with success or
 * the error message.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.os.Handler
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenribex.BackendApiClient

internal class SendCommandAction(
    private val sending: MutableState<Boolean>,
    private val boundUserId: MutableState<String?>,
    private val cmd: String,
    private val context: Context,
    private val sendConfirm: MutableState<Pair<ActionButton, String>?>,
) : () -> Unit {
    override fun invoke() {
        sending.value = true
        // The user id is read on the calling thread before the worker starts, so later changes to
        // it don't affect this send.
        val uid = boundUserId.value
        // The request runs off the main thread; the result is shown back on the main looper.
        Thread {
            val o = BackendApiClient().sendCommand(uid, cmd)
            val e = o.exceptionOrNull()
            val msg = if (e == null) "命令已发送" else "发送失败：${e.message}"
            Handler(context.mainLooper).post {
                sending.value = false
                sendConfirm.value = null
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }.start()
    }
}
