/*
 * Wraps fetchDeployStatus(token) as a suspend block, with the same behaviour as
 * FetchDeployStatusCoroutine.
 */
package com.zenribex.ui.screens

import kotlinx.coroutines.CoroutineScope

internal fun FetchDeployStatusRetryCoroutine(token: String): suspend CoroutineScope.() -> Pair<String?, String?> =
    { fetchDeployStatus(token) }
