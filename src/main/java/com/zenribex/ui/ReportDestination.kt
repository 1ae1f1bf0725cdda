/*
 * Shows ReportScreen as a navigation entry and turns its three callbacks into navigations to other
 * routes on the stored controller.
 */
package com.zenribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenribex.ui.screens.ReportScreen

/** Wrapper — delegates to ReportScreen. */
class ReportDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // navigate gets no options, so each callback call pushes a new entry for its route.
        ReportScreen(
            onShareHistory = { navController.navigate(Screen.History.route) },
            onShareDailyReport = { navController.navigate(Screen.DailyReport.route) },
            onNavigateToProposals = { navController.navigate(Screen.PendingChanges.route) },
        )
    }
}
