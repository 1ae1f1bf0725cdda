/*
 * Returns the second element of the pair from fetchBoundV1 as the bound UID, or an empty string if
 * an exception is thrown.
 */
package com.zenribex.ui

import com.zenribex.BackendApiClient
import com.zenribex.TokenManager

/**
 * 取绑定的 UID，出错时返回空字符串。
 */
internal suspend fun boundUidFetch(
    api: BackendApiClient,
    tokenManager: TokenManager,
    token: String,
): String = try {
    api.fetchBoundV1(tokenManager.apiUrl, token).second
} catch (e: Exception) {
    ""
}
