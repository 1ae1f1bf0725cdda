package com.zenribex.ui.screens

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

// Coroutine block that runs the deploy request for the given token
internal fun deployWithToken(token: String): suspend CoroutineScope.() -> Pair<Boolean, String?> = {
    startDeploy(token)
}
