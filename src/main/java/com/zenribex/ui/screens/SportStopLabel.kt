/*
 * Holds the sport-stop confirm button's content, labelled as sending while commands are in flight.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The label recomposes because sportSending.value is read inside the composable lambda.
 */
class SportStopLabel(
    private val sportSending: MutableState<Boolean>
) {
    // Button content for the sport-stop confirm button
    val content: @Composable RowScope.() -> Unit = {
        Text(text = if (sportSending.value) "发送中..." else "确认")
    }
}
