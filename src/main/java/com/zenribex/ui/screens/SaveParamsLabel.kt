/*
 * Draws the parameter save button's label in bold white, with a saving text while saving is true.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class SaveParamsLabel(
    private val saving: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // SaveClick passes this same saving state to onSave, and reading it here redraws the label
        // when the flag changes.
        Text(if (saving.value) "保存中…" else "保存参数",
            color = Color.White, fontWeight = FontWeight.Bold)
    }
}
