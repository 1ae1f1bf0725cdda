/*
 * Builds the app's Compose navigation graph: a NavHost that starts at the Home route and maps each
 * Screen route to the function that draws that screen, with the controller, login state and start
 * date passed in once when the class is built.
 */
package com.zenribex.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

class NavHostContent(
    private val navController: NavHostController,
    private val loggedIn: MutableState<Boolean>,
    private val initialDate: String,
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(paddingValues),
        ) {
            composable(Screen.Home.route) { homeScreen(navController) }
            composable(Screen.AI.route) { aiScreen(navController) }
            composable(Screen.Report.route) { reportScreen(navController) }
            composable(Screen.Tools.route) { toolsScreen(navController) }
            // Profile is the only destination given loggedIn rather than the controller.
            composable(Screen.Profile.route) { profileScreen(loggedIn) }
            composable(Screen.Deploy.route) { deployScreen(navController) }
            composable(Screen.History.route) { historyScreen(navController) }
            // Only DailyReport receives initialDate, which is fixed when the class is constructed.
            composable(Screen.DailyReport.route) { dailyReportScreen(initialDate = initialDate, navController = navController) }
            composable(Screen.PendingChanges.route) { pendingChangesScreen(navController) }
        }
    }
}
