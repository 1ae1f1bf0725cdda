/*
 * Labels the send button with an in-progress text while the shared sending flag is true, otherwise
 * a confirm text.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SendButtonLabel(
    private val sending: MutableState<Boolean>,
) {
    @Composable operator fun RowScope.invoke() {
        Text(if (sending.value) "发送中..." else "确认")
    }
}
