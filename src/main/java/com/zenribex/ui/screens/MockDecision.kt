package com.zenribex.ui.screens

/**
 * rawCmd defaults to empty, so the four required fields are enough to build it.
 */
data class MockDecision(
    val time: String,
    val cmdType: String,
    val detail: String,
    val statusIcon: String,
    /**
     * The full command string, unlike the short `detail` field.
     * Empty by default.
     */
    val rawCmd: String = "",
)
