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
     * Полная строка команды, в отличие от краткого поля `detail`.
     * По умолчанию пустая.
     */
    val rawCmd: String = "",
)
