/*
 * Applies the outcome of the sport-stop batch. Success persists sport mode as inactive, and
 * failure keeps the error as a pending retry, mirroring SportStartResult.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class SportStopResult(
    private val context: Context,
    private val sportActive: MutableState<Boolean>,
    private val sportEndTs: MutableLongState,
    private val sportRetryCmd: MutableState<String?>
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            // An end time of 0 replaces the two-hour window that SportStartResult saved.
            homeScreenSaveSportState(context, sportActive, sportEndTs, false, 0L)
            Toast.makeText(context, "已恢复正常", Toast.LENGTH_SHORT).show()
        } else {
            // A null error leaves no retry pending, and the toast then shows nothing after the
            // colon.
            sportRetryCmd.value = error
            Toast.makeText(context, "发送失败：${error ?: ""}", Toast.LENGTH_LONG).show()
        }
    }
}
