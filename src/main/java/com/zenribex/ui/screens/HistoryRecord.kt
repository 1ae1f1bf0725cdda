/*
 * Holds one history entry as plain values, compared by content; rawCmd can be omitted.
 */
package com.zenribex.ui.screens

data class HistoryRecord(
    val id: String,
    val cmdType: String,
    val summary: String,
    val status: String,
    val timeText: String,
    val slot: String,
    val rawCmd: String = ""
)
