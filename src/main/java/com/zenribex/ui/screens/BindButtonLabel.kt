/*
 * Composable label for the bind button that reads the shared binding flag, so its text switches to
 * the in-progress wording while a bind request runs and back once the flag clears.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class BindButtonLabel(
    private val binding: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (binding.value) "绑定中…" else "绑定",
            color = Color.White,
            fontSize = 12.sp
        )
    }
}
