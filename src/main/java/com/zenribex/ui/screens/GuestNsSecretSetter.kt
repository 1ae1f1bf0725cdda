package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Writes each new text value into the guestNsSecret state, replacing the previous one.
 */
internal class GuestNsSecretSetter(private val guestNsSecret: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        guestNsSecret.value = it
    }
}
