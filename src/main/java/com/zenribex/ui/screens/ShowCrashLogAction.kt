/*
 * Loads the crash log through ZenriBexApplication into crashLogText before setting showCrashLog,
 * so the view opens with the text already read.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState
import com.zenribex.ZenriBexApplication

internal class ShowCrashLogAction(
    private val context: android.content.Context,
    private val crashLogText: MutableState<String?>,
    private val showCrashLog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        crashLogText.value = ZenriBexApplication.readCrashLog(context)
        showCrashLog.value = true
    }
}
