package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Writes each new text value into the loginUid state, replacing the previous one.
 */
internal class LoginUidSetter(private val loginUid: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        loginUid.value = it
    }
}
