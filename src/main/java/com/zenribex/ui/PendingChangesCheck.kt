/*
 * Notifies when the server's pending total rises above the count stored at the previous successful
 * check, then stores the new total either way. Failed requests leave the stored count unchanged.
 */
package com.zenribex.ui

import android.content.Context
import com.zenribex.BackendApiClient
import com.zenribex.ReportNotifier
import com.zenribex.TokenManager

/**
 * 待确认变更检测。
 *
 * - 只要 total > 上次通知时记录的数量就通知
 * - 请求失败时不标记
 */
internal suspend fun pendingChangesCheck(
    api: BackendApiClient,
    tokenManager: TokenManager,
    token: String,
    uid: String,
    context: Context,
) {
    runCatching {
        val pendingResult = api.fetchPendingChangesV2(tokenManager.apiUrl, token, uid)
        if (pendingResult.isSuccess) {
            val data = pendingResult.getOrThrow()
            val total = data.total
            val lastNotifiedCount = ReportNotifier.lastPendingNotified(context)
            // count 上涨才通知（total=0 也不通知）
            val isIncreased = total > 0 && (lastNotifiedCount == -1 || total > lastNotifiedCount)
            // For example, a stored 3 and a total of 5 notify and store 5. A later total of 2
            // stores 2 silently, so a rise back to 3 notifies again.
            if (isIncreased) {
                ReportNotifier.notifyPendingChanges(context, total)
            }
            // 通知或不通知都标记，记录最新总数用于下次比较
            ReportNotifier.markPendingNotified(context, total)
        }
    }
}
