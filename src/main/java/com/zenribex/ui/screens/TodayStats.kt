package com.zenribex.ui.screens

/**
 * Holds integer counts for total, succeeded, failed and pending, plus two float rates.
 */
data class TodayStats(
    val total: Int,
    val succeeded: Int,
    val failed: Int,
    val pending: Int,
    val pushRate: Float,
    val arrivalRate: Float,
)
