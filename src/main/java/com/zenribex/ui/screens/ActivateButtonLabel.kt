/*
 * Renders the white 12sp activation button text, switching to the verifying wording whenever the
 * activating state is true.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ActivateButtonLabel(activating: MutableState<Boolean>) {
    Text(
        text = if (activating.value) "验证中…" else "验证",
        color = Color.White, fontSize = 12.sp
    )
}
