/*
 * Tab click handler that navigates to the tab's route, popping back to the graph's start
 * destination while saving and restoring each tab's back stack state.
 */
package com.zenribex.ui

import androidx.navigation.NavHostController

/** Bottom Tab 导航回调：弹回起始页（保存状态），单顶启动并恢复状态。 */
internal class TabNavigation(
    private val navController: NavHostController,
    private val tab: NavTab,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(tab.route) {
            popUpTo(navController.graph.startDestinationId) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
}
