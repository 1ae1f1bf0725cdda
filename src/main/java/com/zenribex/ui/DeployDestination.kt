/*
 * Shows DeployScreen as a navigation entry with a back action tied to the stored controller.
 */
package com.zenribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenribex.ui.screens.DeployScreen

/** Wrapper — delegates to DeployScreen. */
class DeployDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Back pops the top entry off that controller's back stack.
        DeployScreen(onBack = { navController.popBackStack() })
    }
}
