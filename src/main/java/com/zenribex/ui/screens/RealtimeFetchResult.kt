/*
 * Holds the output of one realtime fetch: glucose text, trend, chart points, last-update text and
 * decision log entries.
 */
package com.zenribex.ui.screens

import com.zenribex.BackendApiClient

internal data class RealtimeFetchResult(
    val bgText: String,
    val trend: String,
    val glucosePoints: List<BackendApiClient.GlucosePointV1>,
    val lastUpdate: String,
    val decisionLogs: List<DecisionLogItem>
)
