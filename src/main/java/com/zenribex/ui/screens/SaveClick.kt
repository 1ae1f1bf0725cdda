/*
 * Turns a no-argument click callback into a call to onSave, passing on the activation flag, the
 * token manager, the coroutine scope and the form and status states it holds.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState
import com.zenribex.TokenManager
import kotlinx.coroutines.CoroutineScope

internal class SaveClick(
    private val notActivated: Boolean,
    private val tokenManager: TokenManager,
    private val scope: CoroutineScope,
    private val isf: MutableState<String>,
    private val ic: MutableState<String>,
    private val basalSegments: MutableState<List<BasalSegment>>,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // onSave takes message and messageOk before the form fields, not in constructor order, and
        // these string states share a type, so a swap would compile but send values to the wrong
        // state.
        onSave(
            notActivated,
            tokenManager,
            scope,
            message,
            messageOk,
            isf,
            ic,
            basalSegments,
            saving
        )
    }
}
