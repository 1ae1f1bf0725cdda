package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Writes each new text value into the guestNsUrl state, replacing the previous one.
 */
internal class GuestNsUrlSetter(private val guestNsUrl: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        guestNsUrl.value = it
    }
}
