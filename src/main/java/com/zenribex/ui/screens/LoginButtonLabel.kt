/*
 * Draws the login button text in white. It shows the busy label while loggingIn is true and the
 * normal label otherwise, and it is a RowScope extension so it can be used in a row content slot.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class LoginButtonLabel(private val loggingIn: MutableState<Boolean>) {
    @Composable
    fun RowScope.Label() {
        Text(if (loggingIn.value) "登录中..." else "登录", color = Color.White)
    }
}
