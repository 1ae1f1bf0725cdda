/*
 * Draws the NS save button's label, swapping the save text for a saving text while savingNs is
 * true.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class NsSaveLabel(
    private val savingNs: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // NsSaveAction sets savingNs true before its background save and false again on the main
        // thread, and this read keeps the label in step.
        Text(if (savingNs.value) "保存中…" else "保存",
            color = Color.White, fontSize = 12.sp)
    }
}
