/*
 * Log record holding time, engine, action and status as Strings.
 */
package com.zenribex.ui.screens

data class DecisionLogItem(
    val time: String,
    val engine: String,
    val action: String,
    val status: String
)
