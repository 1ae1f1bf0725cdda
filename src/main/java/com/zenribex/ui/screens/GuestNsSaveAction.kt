/*
 * Saves the guest NS address and secret from their text states through ModeManager, then reports
 * the outcome as a message in guestNsResult.
 */
package com.zenribex.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenribex.ModeManager

internal class GuestNsSaveAction(
    private val context: Context,
    private val guestNsUrl: MutableState<String>,
    private val guestNsResult: MutableState<String>,
    private val guestNsSecret: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A blank address aborts before anything is stored; only the address is checked, so a
        // blank secret is still saved.
        if (guestNsUrl.value.isBlank()) { guestNsResult.value = "请输入NS地址"; return }
        ModeManager.setGuestNsUrl(context, guestNsUrl.value.trim())
        ModeManager.setGuestNsSecret(context, guestNsSecret.value.trim())
        // Shown only after both values have been passed to ModeManager.
        guestNsResult.value = "✅ 游客NS地址已保存（仅本机）"
    }
}
