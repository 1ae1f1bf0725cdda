/*
 * Applies a confirmed mode switch: it persists the target through ModeManager, clears DataCache,
 * updates the mode state, dismisses the confirmation and then shows a toast.
 */
package com.zenribex.ui.screens

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenribex.DataCache
import com.zenribex.ModeManager

internal class ModeSwitchAction(
    private val context: android.content.Context,
    private val target: String,
    private val appMode: MutableState<String>,
    private val modeConfirm: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        ModeManager.setMode(context, target)
        DataCache.clear()
        appMode.value = target
        modeConfirm.value = null
        // Any target other than "guest" is reported with the AI-mode message.
        val msg = if (target == "guest") "已切换到游客模式" else "已切换到AI模式"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
