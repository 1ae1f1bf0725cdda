package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Writes each new text value into the loginPwd state, replacing the previous one.
 */
internal class LoginPwdSetter(private val loginPwd: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        loginPwd.value = it
    }
}
