/*
 * Shows DailyReportScreen as a navigation entry, passing the date fixed at construction and a back
 * action tied to the stored controller.
 */
package com.zenribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenribex.ui.screens.DailyReportScreen

/** Wrapper — delegates to DailyReportScreen. */
class DailyReportDestination(
    private val initialDate: String,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Back pops the top back stack entry.
        DailyReportScreen(onBack = { navController.popBackStack() }, initialDate = initialDate)
    }
}
