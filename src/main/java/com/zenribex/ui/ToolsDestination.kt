package com.zenribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenribex.ui.screens.ToolsScreen

/** Wrapper — delegates to ToolsScreen. */
class ToolsDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // navigate gets no options, so each onOpenDeploy call pushes another Deploy entry onto the
        // back stack.
        ToolsScreen(
            onOpenDeploy = { navController.navigate(Screen.Deploy.route) },
        )
    }
}
