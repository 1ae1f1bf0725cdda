/*
 * Callback that reloads the daily report for the currently selected date, handing the shared
 * screen state holders to loadDailyReport.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState
import com.zenribex.TokenManager
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DailyReportReload(private val selectedDate: MutableState<String>, private val tokenManager: TokenManager, private val scope: CoroutineScope, private val loadError: MutableState<String>, private val loading: MutableState<Boolean>, private val report: MutableState<JSONObject?>, private val chartUrls: MutableState<List<String>>, private val generatedAt: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // selectedDate is read when the callback runs, not when it is built, so one instance
        // follows later date changes.
        loadDailyReport(tokenManager, scope, loadError, loading, report, chartUrls, generatedAt, selectedDate.value)
    }

}
