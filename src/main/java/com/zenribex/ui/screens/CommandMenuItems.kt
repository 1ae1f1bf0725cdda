package com.zenribex.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Rows of the command-type dropdown menu — one item per entry of `cmdTypes`; clicking
 * one selects it and collapses the menu. */
internal class CommandMenuItems(
    private val cmdTypes: List<String>,
    private val selectedCmdType: MutableState<String>,
    private val cmdExpanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // One row per entry, in list order. An empty list gives an empty menu, and duplicate
        // entries give identical rows that set the same value. A click sets the selection and
        // collapses the menu together.
        cmdTypes.forEach { type ->
            DropdownMenuItem(
                text = { Text(type, fontSize = 11.sp) },
                onClick = {
                    selectedCmdType.value = type
                    cmdExpanded.value = false
                },
            )
        }
    }
}
