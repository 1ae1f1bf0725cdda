/*
 * One log record whose fields are all Strings, compared by value.
 */
package com.zenribex.ui.screens

data class DecisionLogEntry(
    val date: String,
    val time: String,
    val engineIcon: String,
    val engineName: String,
    val action: String,
    val detail: String,
    val status: String
)
