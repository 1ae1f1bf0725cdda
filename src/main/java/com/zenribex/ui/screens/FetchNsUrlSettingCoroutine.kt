/*
 * Wraps fetchNsUrlSetting(token) as a suspend block that yields its nullable string result.
 */
package com.zenribex.ui.screens

import kotlinx.coroutines.CoroutineScope

internal fun FetchNsUrlSettingCoroutine(token: String): suspend CoroutineScope.() -> String? =
    { fetchNsUrlSetting(token) }
