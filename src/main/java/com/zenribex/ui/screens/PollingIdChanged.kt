/*
 * Copies the edited polling id text into its state, with no trimming or checks.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal class PollingIdChanged(
    private val pollingId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        pollingId.value = v
    }
}
