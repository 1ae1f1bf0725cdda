/*
 * Wraps fetchDeployStatus(token) as a suspend block to run inside a coroutine scope.
 */
package com.zenribex.ui.screens

import kotlinx.coroutines.CoroutineScope

internal fun FetchDeployStatusCoroutine(token: String): suspend CoroutineScope.() -> Pair<String?, String?> =
    { fetchDeployStatus(token) }
