/*
 * Defines the route strings, the bottom-bar tabs and the per-screen composables that the nav graph
 * calls. Each screen function builds its destination wrapper and calls that wrapper's invoke
 * extension with the NavBackStackEntry read from the ambient ViewModelStoreOwner. Routes are plain
 * strings, so a navigate call and a destination must use the same Screen route to meet.
 */
package com.zenribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenribex.ui.screens.AIScreen
import com.zenribex.ui.screens.HomeScreen

/** The app's routes. */
sealed class Screen(val route: String) {
    object Home : Screen("home")
    object AI : Screen("ai")
    object Report : Screen("report")
    object Tools : Screen("tools")
    object Profile : Screen("profile")
    object Deploy : Screen("deploy")
    object History : Screen("history")
    /**
     * daily_report and pending_changes have no tab. DocBottomNav reaches them from a notification
     * intent's target extra.
     */
    object DailyReport : Screen("daily_report")
    object PendingChanges : Screen("pending_changes")
}

/** The bottom bar's tabs. */
enum class NavTab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Declaration order is the bar's left-to-right order, because DocBottomNav draws
     * NavTab.entries in turn.
     */
    HOME(Screen.Home.route, "首页", Icons.Filled.Home),
    AI(Screen.AI.route, "AI", Icons.Filled.SmartToy),
    REPORT(Screen.Report.route, "报告", Icons.Filled.Assessment),
    TOOLS(Screen.Tools.route, "工具", Icons.Filled.Build),
    PROFILE(Screen.Profile.route, "我的", Icons.Filled.Person),
}

/** Wrapper — delegates to HomeScreen. */
class HomeDestination {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) = HomeScreen()
}

/** Wrapper — delegates to AIScreen. */
class AIDestination {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) = AIScreen()
}

/** Inside a NavHost destination, the entry being shown. */
private val currentEntry: NavBackStackEntry
    /**
     * Relies on NavHost providing the shown entry as LocalViewModelStoreOwner inside each
     * destination.
     */
    @Composable get() = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
internal fun AnimatedContentScope.homeScreen(navController: NavHostController) =
    with(HomeDestination()) { invoke(currentEntry) }

@Composable
internal fun AnimatedContentScope.aiScreen(navController: NavHostController) =
    with(AIDestination()) { invoke(currentEntry) }

@Composable
internal fun AnimatedContentScope.reportScreen(navController: NavHostController) =
    with(ReportDestination(navController)) { invoke(currentEntry) }

@Composable
internal fun AnimatedContentScope.toolsScreen(navController: NavHostController) =
    with(ToolsDestination(navController)) { invoke(currentEntry) }

/**
 * Takes loggedIn instead of the nav controller, handing the profile destination the same state
 * DocBottomNav watches.
 */
@Composable
internal fun AnimatedContentScope.profileScreen(loggedIn: MutableState<Boolean>) =
    with(ProfileDestination(loggedIn)) { invoke(currentEntry) }

@Composable
internal fun AnimatedContentScope.deployScreen(navController: NavHostController) =
    with(DeployDestination(navController)) { invoke(currentEntry) }

@Composable
internal fun AnimatedContentScope.historyScreen(navController: NavHostController) =
    with(CommandHistoryDestination(navController)) { invoke(currentEntry) }

/**
 * initialDate comes from DocBottomNav: a notification's date extra, or else yesterday.
 */
@Composable
internal fun AnimatedContentScope.dailyReportScreen(initialDate: String, navController: NavHostController) =
    with(DailyReportDestination(initialDate, navController)) { invoke(currentEntry) }

@Composable
internal fun AnimatedContentScope.pendingChangesScreen(navController: NavHostController) =
    with(PendingChangesDestination(navController)) { invoke(currentEntry) }
