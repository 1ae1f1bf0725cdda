package com.zenribex.ui.screens

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

// Coroutine block that saves the baseline settings for the given token
internal fun saveBaselineWithToken(
    token: String,
    isfV: Double?,
    icV: Double?,
    basalStr: String
): suspend CoroutineScope.() -> Pair<Boolean, String?> = {
    saveBaseline(token, isfV, icV, basalStr)
}
