/*
 * Dismiss handler that drops the pending retry command by nulling sportRetryCmd.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

class RetryDismiss(
    private val sportRetryCmd: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        sportRetryCmd.value = null
    }
}
