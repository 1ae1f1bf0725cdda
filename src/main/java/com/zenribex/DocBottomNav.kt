/*
 * Runs the app's top-level Compose UI: a login gate, then a Scaffold whose bottom bar switches
 * tabs and whose body is NavHostContent. Two pieces of state are shared. loggedIn is set by
 * LoginScreen, passed to sessionCheck and handed to NavHostContent. intent tracks the activity's
 * latest intent, so notification targets can drive navigation. After login, one background pass
 * checks the session, resolves the bound uid, then runs the daily-report and pending-change checks
 * in that order.
 */
package com.zenribex

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.util.Consumer
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zenribex.ui.NavHostContent
import com.zenribex.ui.NavTab
import com.zenribex.ui.Screen
import com.zenribex.ui.TabNavigation
import com.zenribex.ui.boundUidFetch
import com.zenribex.ui.dailyReportCheck
import com.zenribex.ui.pendingChangesCheck
import com.zenribex.ui.screens.LoginScreen
import com.zenribex.ui.sessionCheck
import com.zenribex.ui.theme.NavActive
import com.zenribex.ui.theme.NavBg
import com.zenribex.ui.theme.NavInactive
import com.zenribex.ui.theme.ZenriBexTheme
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The app's shell: LoginScreen while logged out; logged in, the bottom tabs over the screens.
 * A notification's intent ("target" of daily_report with its "date", or pending_changes) opens
 * that screen, at start and when the activity gets a new intent.
 */
@Composable
fun DocBottomNav() {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val tokenManager = remember { TokenManager.getInstance(context) }
    // Read once from TokenManager. After that, only the callbacks that receive this state change
    // it, and each flip recomposes between the login screen and the tabs.
    val loggedIn = remember { mutableStateOf(tokenManager.isLoggedIn) }
    val intent = remember { mutableStateOf(activity?.intent) }
    DisposableEffect(activity) {
        // Storing each new intent in state restarts the effect keyed on it, so a notification
        // tapped while the activity is open still navigates.
        val listener = Consumer<Intent> { intent.value = it }
        activity?.addOnNewIntentListener(listener)
        onDispose { activity?.removeOnNewIntentListener(listener) }
    }
    // A non-empty date extra wins; otherwise yesterday's date in ISO yyyy-MM-dd form is used.
    val initialDate = intent.value?.getStringExtra("date")?.takeIf { it.isNotEmpty() }
        ?: LocalDate.now().minusDays(1).toString()

    ZenriBexTheme {
        if (!loggedIn.value) {
            LoginScreen(onLoginSuccess = { loggedIn.value = true })
            // Returning here skips the nav controller and both effects until login succeeds.
            return@ZenriBexTheme
        }
        val navController = rememberNavController()
        // Session, report and pending-change checks run off the main thread while logged in.
        LaunchedEffect(Unit) {
            ReportNotifier.ensureChannel(context)
            context.startService(Intent(context, PredictionService::class.java))
            // Without a token the checks are skipped, although the channel and the service are
            // already set up.
            val token = tokenManager.token ?: return@LaunchedEffect
            withContext(Dispatchers.IO) {
                sessionCheck(tokenManager, token, loggedIn)
                // If loggedIn is false after sessionCheck, the report and pending-change checks
                // are skipped.
                if (!loggedIn.value) return@withContext
                val api = BackendApiClient()
                // The bound target's uid wins. An empty answer falls back to the user's own uid,
                // then to an empty string.
                val uid = boundUidFetch(api, tokenManager, token).ifEmpty { tokenManager.uid ?: "" }
                dailyReportCheck(context, api, tokenManager, token, uid)
                pendingChangesCheck(api, tokenManager, token, uid, context)
            }
        }
        // Keyed on the intent, so it runs again for each new intent. A missing or unknown target
        // changes nothing.
        LaunchedEffect(intent.value) {
            // The NavHost sets its graph when the Scaffold's content is laid out.
            navController.currentBackStackEntryFlow.first()
            when (intent.value?.getStringExtra("target")) {
                "daily_report" -> navController.navigate(Screen.DailyReport.route)
                "pending_changes" -> navController.navigate(Screen.PendingChanges.route)
            }
        }
        val backStack by navController.currentBackStackEntryAsState()
        Scaffold(
            bottomBar = {
                NavigationBar(containerColor = NavBg) {
                    // A tab shows as selected only when the current route equals its own, so on
                    // screens such as daily_report no tab is selected.
                    NavTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = backStack?.destination?.route == tab.route,
                            onClick = TabNavigation(navController, tab),
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = NavActive, selectedTextColor = NavActive,
                                unselectedIconColor = NavInactive, unselectedTextColor = NavInactive
                            )
                        )
                    }
                }
            }
        ) { padding -> NavHostContent(navController, loggedIn, initialDate)(padding) }
    }
}
