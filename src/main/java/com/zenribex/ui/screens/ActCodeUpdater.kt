/*
 * Returns a text-change callback that writes each new value into actCode.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal fun ActCodeUpdater(actCode: MutableState<String>): (String) -> Unit =
    { actCode.value = it }
