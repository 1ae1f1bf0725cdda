/*
 * Click handler that checks the entered monitored-user ID and the login token, sends the bind
 * request on a background thread, and posts the outcome back to the main looper. It shares its
 * MutableState holders with the screen and the bind button label. The binding flag stays true from
 * dispatch until the posted callback resets it.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.zenribex.TokenManager

internal class BindUserAction(
    private val tokenManager: TokenManager,
    private val rowScope: RowScope,
    private val bindUid: MutableState<String>,
    private val bindResult: MutableState<String>,
    private val bindOk: MutableState<Boolean>,
    private val binding: MutableState<Boolean>,
    private val context: android.content.Context
) : () -> Unit {
    override fun invoke() {
        // A blank ID or a missing token returns before binding is set, so the button never shows
        // the busy state in these cases.
        if (bindUid.value.isBlank()) {
            bindResult.value = "请输入监控用户ID"
            bindOk.value = false
            return
        }
        val token = tokenManager.token
        if (token == null) {
            bindResult.value = "未登录"
            bindOk.value = false
            return
        }
        bindResult.value = ""
        binding.value = true

        // Bind request runs off the main thread; the outcome is applied back on the main looper
        Thread {
            val (ok, msg) = bindTargetUser(token, bindUid.value.trim())
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                bindOk.value = ok
                bindResult.value = msg
                binding.value = false
                if (!ok && (msg.contains("USER_NOT_FOUND") || msg.contains("监控用户不存在"))) {
                    android.widget.Toast.makeText(context, "监控用户不存在，请检查ID", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
