/*
 * Shows one of two fixed labels, picked by whether the button's action is temp_target.
 */
package com.zenribex.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ActionButtonLabel(
    private val btn: ActionButton,
) {
    @Composable operator fun invoke() {
        Text(if (btn.action == "temp_target") "目标值" else "数值")
    }
}
