/*
 * Performs a login from the entered account and password. It checks that both fields are filled,
 * calls authLogin on a new thread, then posts the result to the main looper, where it updates
 * TokenManager and the shared login states. loggingIn stays true from the start of the attempt
 * until the posted block ends, on both success and failure.
 */
package com.zenribex.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.zenribex.TokenManager

internal class LoginAction(
    private val loginUid: MutableState<String>,
    private val loginPwd: MutableState<String>,
    private val loginError: MutableState<String>,
    private val loggingIn: MutableState<Boolean>,
    private val tokenManager: TokenManager,
    private val isLoggedIn: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (loginUid.value.isNotBlank() && loginPwd.value.isNotBlank()) {
            // A message left over from an earlier attempt is cleared before the new one starts.
            loginError.value = ""
            loggingIn.value = true
            // Log in on a worker thread, then apply the result on the main thread
            Thread {
                // The account is trimmed but the password is sent exactly as typed.
                val result = authLogin(loginUid.value.trim(), loginPwd.value)
                Handler(Looper.getMainLooper()).post {
                    if (result.success) {
                        tokenManager.token = result.token
                        // When the result carries an empty uid, the trimmed entered account is
                        // stored instead.
                        tokenManager.uid   = result.uid.ifEmpty { loginUid.value.trim() }
                        tokenManager.nickname = loginUid.value.trim()
                        isLoggedIn.value = true
                    } else {
                        loginError.value = result.error
                    }
                    // Reset in both branches, so LoginButtonLabel returns to its idle text.
                    loggingIn.value = false
                }
            }.start()
        } else {
            loginError.value = "请输入账号和密码"
        }
    }
}
