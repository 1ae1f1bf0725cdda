/*
 * Shows CommandHistoryScreen as a navigation entry, giving it a back action tied to the stored
 * controller.
 */
package com.zenribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenribex.ui.screens.CommandHistoryScreen

/** Wrapper — delegates to CommandHistoryScreen. */
class CommandHistoryDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Back pops the top entry off that controller's back stack.
        CommandHistoryScreen(onBack = { navController.popBackStack() })
    }
}
