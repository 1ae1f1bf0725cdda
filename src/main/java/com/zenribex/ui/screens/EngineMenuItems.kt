package com.zenribex.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Rows of the engine dropdown menu — one item per entry of `engineTypes`; clicking one
 * selects it and collapses the menu. */
internal class EngineMenuItems(
    private val engineTypes: List<String>,
    private val selectedEngine: MutableState<String>,
    private val engineExpanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // One row per entry, in list order. An empty list gives an empty menu, and duplicate
        // entries give identical rows that set the same value. A click sets the selection and
        // collapses the menu together.
        engineTypes.forEach { type ->
            DropdownMenuItem(
                text = { Text(type, fontSize = 11.sp) },
                onClick = {
                    selectedEngine.value = type
                    engineExpanded.value = false
                },
            )
        }
    }
}
