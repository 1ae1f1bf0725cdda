/*
 * Applies the outcome of the sport-start batch. On success it persists sport mode as active with
 * an end time two hours ahead. On failure it keeps the error as a pending retry.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class SportStartResult(
    private val context: Context,
    private val sportActive: MutableState<Boolean>,
    private val sportEndTs: MutableLongState,
    private val sportRetryCmd: MutableState<String?>
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            // Example: a start at 1,000,000 ms stores an end time of 1,000,000 + 7,200,000 =
            // 8,200,000 ms.
            homeScreenSaveSportState(context, sportActive, sportEndTs, true, System.currentTimeMillis() + 2 * 60 * 60 * 1000L)
            Toast.makeText(context, "运动模式已开启（2小时）", Toast.LENGTH_LONG).show()
        } else {
            // Storing the error makes a retry pending; a null error leaves none, and the toast
            // then shows nothing after the colon.
            sportRetryCmd.value = error
            Toast.makeText(context, "发送失败：${error ?: ""}", Toast.LENGTH_LONG).show()
        }
    }
}
