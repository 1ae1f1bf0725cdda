/*
 * Wraps fetchActivationStatus(token) as a suspend block to run inside a coroutine scope.
 */
package com.zenribex.ui.screens

import kotlinx.coroutines.CoroutineScope

internal fun FetchActivationStatusCoroutine(token: String): suspend CoroutineScope.() -> ActivationStatus =
    { fetchActivationStatus(token) }
