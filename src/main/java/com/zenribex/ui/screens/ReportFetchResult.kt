/*
 * Bundles a list of decisions, nullable daily stats, category stats and an update label.
 */
package com.zenribex.ui.screens

internal data class ReportFetchResult(
    val decisions: List<MockDecision>,
    val todayStats: TodayStats?,
    val categoryStats: List<CategoryStat>,
    val lastUpdate: String,
)
