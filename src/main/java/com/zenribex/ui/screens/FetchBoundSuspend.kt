/*
 * Exposes fetchBound for a token as a suspend function, returning its pair unchanged.
 */
package com.zenribex.ui.screens

internal suspend fun fetchBoundSuspend(token: String): Pair<Boolean, String> = fetchBound(token)
