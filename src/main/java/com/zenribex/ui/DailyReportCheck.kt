/*
 * Notifies once when yesterday's daily report is available, using the stored last-notified date to
 * avoid repeat notices. runCatching swallows thrown errors, so a failed check leaves the marker
 * untouched.
 */
package com.zenribex.ui

import android.content.Context
import com.zenribex.BackendApiClient
import com.zenribex.ReportNotifier
import com.zenribex.TokenManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * 每日报告检测：昨天的报告已就绪且尚未通知过时发出通知。
 *
 * - 失败时不调用 markReportNotified，下次检测时会再次尝试
 */
internal suspend fun dailyReportCheck(
    context: Context,
    api: BackendApiClient,
    tokenManager: TokenManager,
    token: String,
    uid: String,
) {
    runCatching {
        // The report date is yesterday's local date as yyyy-MM-dd, and the same string is both
        // compared against and stored as the marker.
        val reportDate = LocalDate.now()
            .minusDays(1)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        if (ReportNotifier.lastReportNotified(context) != reportDate) {
            val reportResult = api.fetchDailyReportV2(tokenManager.apiUrl, token, uid, reportDate)
            // 仅成功时标记，失败时下次检测再试
            if (reportResult.isSuccess) {
                val resp = reportResult.getOrThrow()
                // A successful response with no report leaves the date unmarked, so the next check
                // asks again.
                if (resp.success && resp.report != null) {
                    ReportNotifier.notifyDailyReportReady(context, reportDate)
                    ReportNotifier.markReportNotified(context, reportDate)
                }
            }
        }
    }
}
