/*
 * Renders one tab's title text, styled by whether the shared selected-tab index equals this tab's
 * own index.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zenribex.ui.theme.primary
import com.zenribex.ui.theme.textSecondary

/** Title of an [AIScreen] tab; bold and in the primary colour while the tab is selected. */
internal class TabTitle(
    private val index: Int,
    private val title: String,
    private val selectedTab: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val sp = 13.sp
        // Reading selectedTab.intValue here makes this title recompose when another tab is
        // selected; for example, index 1 with selectedTab 1 gives bold primary text.
        val weight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Normal
        val color = if (selectedTab.intValue == index) primary else textSecondary
        Text(title, fontSize = sp, fontWeight = weight, color = color)
    }
}
