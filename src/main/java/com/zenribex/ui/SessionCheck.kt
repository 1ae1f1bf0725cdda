package com.zenribex.ui

import androidx.compose.runtime.MutableState
import com.zenribex.TokenManager
import com.zenribex.ui.screens.checkV1Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检测 session 是否仍然有效，失效则尝试刷新 token，刷新后仍无效才清除本地 token 并退出登录。
 *
 * 只调用 checkV1Session 向服务器验证；服务器明确判定无效时先尝试 refresh，
 * 用新 token 重试一次才判定真正失效。
 */
internal suspend fun sessionCheck(
    tokenManager: TokenManager,
    token: String,
    loggedIn: MutableState<Boolean>,
) {
    // Only an explicit false from the server triggers a refresh or logout; any other result leaves
    // the session untouched.
    var remoteValid = checkV1Session(tokenManager.apiUrl, token)

    // 服务器判定无效 → 先尝试刷新一次
    if (remoteValid == false) {
        val refreshed = tokenManager.refreshAccessToken()
        if (refreshed) {
            val newToken = tokenManager.token
            // If refresh fails or yields an empty token, remoteValid stays false and the logout
            // below runs.
            if (!newToken.isNullOrEmpty()) {
                // 用新 token 再验一次服务器
                remoteValid = checkV1Session(tokenManager.apiUrl, newToken)
            }
        }
    }

    // 刷新后服务器还是判定无效 → token 已彻底失效，真正退出
    if (remoteValid == false) {
        tokenManager.clear()
        // The token is cleared first, then the Compose state is written on the main thread.
        withContext(Dispatchers.Main) {
            loggedIn.value = false
        }
    }
}
