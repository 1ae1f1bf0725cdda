/*
 * Fetches the version-2 daily report for a date, preferring the uid from the bound lookup over the
 * stored uid. Exceptions from the main path become Result.failure.
 */
package com.zenribex.ui.screens

import com.zenribex.BackendApiClient
import com.zenribex.TokenManager

internal suspend fun fetchDailyReportResult(tokenManager: TokenManager, token: String, date: String): Result<BackendApiClient.DailyReportV2Data> {
    return try {
        val client = BackendApiClient()
        var boundUid = ""
        try {
            boundUid = client.fetchBoundV1(tokenManager.apiUrl, token).second
        } catch (error: Exception) {
            // the bound uid is optional; fall back to the stored uid below
        }
        // If the lookup yields an empty uid and tokenManager.uid is null, an empty uid is sent.
        client.fetchDailyReportV2(tokenManager.apiUrl, token, boundUid.ifEmpty { tokenManager.uid ?: "" }, date)
    } catch (error: Exception) {
        Result.failure(error)
    }
}
