package com.zenribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.zenribex.ui.screens.ProfileScreen

/** Wrapper — delegates to ProfileScreen and forwards logout to the root state. */
class ProfileDestination(private val loggedIn: MutableState<Boolean>) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Logout only clears the shared flag and makes no navigation call; composables reading
        // loggedIn react to it.
        ProfileScreen(onLogout = { loggedIn.value = false })
    }
}
