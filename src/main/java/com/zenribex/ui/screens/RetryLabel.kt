/*
 * Holds the retry button's content, whose label switches while commands are being sent.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Reading sportSending.value inside the composable lambda makes the label recompose whenever
 * sending starts or ends.
 */
class RetryLabel(
    private val sportSending: MutableState<Boolean>
) {
    // Button content for the retry button
    val content: @Composable RowScope.() -> Unit = {
        Text(text = if (sportSending.value) "发送中..." else "重试")
    }
}
