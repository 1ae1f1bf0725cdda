package com.zenribex.ui.screens

import com.zenribex.BackendApiClient
import com.zenribex.TokenManager

internal suspend fun loadPendingChanges(
    tokenManager: TokenManager,
    token: String
): Result<BackendApiClient.PendingChangesData> {
    return try {
        val client = BackendApiClient()
        // A failed bound-uid lookup is swallowed as empty, so the stored uid is used instead of
        // failing the whole load.
        val uid = try {
            client.fetchBoundV1(tokenManager.apiUrl, token).second
        } catch (e: Exception) { "" }
        // Fall back to the locally stored uid when no bound uid was returned
        val userId = uid.ifEmpty { tokenManager.uid ?: "" }
        client.fetchPendingChangesV2(tokenManager.apiUrl, token, userId)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
