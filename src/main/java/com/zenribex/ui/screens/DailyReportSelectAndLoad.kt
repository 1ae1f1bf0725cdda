/*
 * Callback bound to one date d: invoking it makes d the selected date and then loads that date's
 * report into the shared state holders.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState
import com.zenribex.TokenManager
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DailyReportSelectAndLoad(private val d: String, private val selectedDate: MutableState<String>, private val tokenManager: TokenManager, private val scope: CoroutineScope, private val loadError: MutableState<String>, private val loading: MutableState<Boolean>, private val report: MutableState<JSONObject?>, private val chartUrls: MutableState<List<String>>, private val generatedAt: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedDate.value = d
        // Passes d directly; it equals selectedDate.value here because d was stored on the line
        // above.
        loadDailyReport(tokenManager, scope, loadError, loading, report, chartUrls, generatedAt, d)
    }

}
