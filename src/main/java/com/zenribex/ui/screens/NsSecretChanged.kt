/*
 * Stores the edited NS secret text, which NsSaveAction trims before it saves.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class NsSecretChanged(
    private val nsSecretSetting: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        nsSecretSetting.value = v
    }
}
