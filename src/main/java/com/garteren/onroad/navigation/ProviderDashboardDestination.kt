/*
 * Renders the provider dashboard for a route, gets its view model from Hilt and passes route
 * strings from the screen straight to navController. Logout runs MainViewModel.onLogout before
 * navigating to login, so session state is cleared first.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.MainViewModel
import com.garteren.onroad.ui.provider.ProviderDashboardScreen
import com.garteren.onroad.ui.provider.ProviderDashboardViewModel

class ProviderDashboardDestination(
    private val navController: NavHostController,
    private val mainViewModel: MainViewModel
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
    ) {
        // hiltViewModel() scopes the view model to the current back stack entry, so a new one is
        // created after this entry has been popped.
        val viewModel: ProviderDashboardViewModel = hiltViewModel()
        ProviderDashboardScreen(
            onNavigateNav = { route -> navController.navigate(route) },
            onLogout = {
                mainViewModel.onLogout()
                navController.navigate("login") {
                    popUpTo(0)
                }
            },
            viewModel = viewModel,
        )
    }
}
