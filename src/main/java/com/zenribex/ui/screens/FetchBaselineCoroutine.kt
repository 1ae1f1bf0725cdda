/*
 * Wraps fetchBaseline(token) as a suspend block, returning its nullable JSON and string pair.
 */
package com.zenribex.ui.screens

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal fun FetchBaselineCoroutine(token: String): suspend CoroutineScope.() -> Pair<JSONObject?, String?> =
    { fetchBaseline(token) }
