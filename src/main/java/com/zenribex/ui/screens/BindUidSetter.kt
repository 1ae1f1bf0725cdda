/*
 * Writes each new text value into the bindUid state, replacing the previous one.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class BindUidSetter(private val bindUid: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        bindUid.value = it
    }
}
